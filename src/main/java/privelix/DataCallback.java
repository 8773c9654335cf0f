package privelix;

/**
 * Extended by the user to follow a solve with its information items, the arrays indexed by the
 * values of dinfitem, iinfitem and liinfitem; a non-zero return stops it.
 */
public class DataCallback {
  /**
   * The default returns 0, so the solve is never stopped.
   */
  public int callback(callbackcode code, double[] dinf, int[] iinf, long[] liinf) { return 0; }
}
