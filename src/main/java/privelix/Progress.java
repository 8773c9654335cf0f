package privelix;

/** Extended by the user to follow a solve; a non-zero return stops it. */
public class Progress {
  /**
   * The default returns 0, so the solve is never stopped.
   */
  public int progress(callbackcode code) { return 0; }
}
