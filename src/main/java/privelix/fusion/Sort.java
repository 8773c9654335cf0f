package privelix.fusion;

/** Argument sorting by two int keys. */
public class Sort {
  /** True when k1[perm[i]], then k2[perm[i]], never descend over perm[first..last). */
  public static boolean issorted(long[] perm, int[] k1, int[] k2, long first, long last, boolean check) {
    for (int i = (int) first + 1; i < last; ++i) {
      int a = (int) perm[i - 1], b = (int) perm[i];
      if (k1[a] > k1[b] || (k1[a] == k1[b] && k2[a] > k2[b])) return false;
    }
    return true;
  }

  /**
   * Orders perm[first..last) so that issorted then holds, and a null k2 leaves ties by k1 in their
   * order.
   */
  public static void argsort(long[] perm, int[] k1, int[] k2, long first, long last, boolean check) {
    CommonTools.argQsort(perm, k1, k2, first, last);
  }
}
