/*
 * Resizes typed arrays and sorts a permutation range by keys read through that permutation. Both
 * argQsort overloads box the range and sort it with a Comparator.
 */
package privelix.fusion;

import java.util.Arrays;
import java.util.Comparator;

/** Resizing and argument sorting helpers. */
public class CommonTools {
  /**
   * copyOf cuts off the end or pads with zeros to length n.
   */
  public static int[] resize(int[] a, int n) { return Arrays.copyOf(a, n); }
  public static long[] resize(long[] a, int n) { return Arrays.copyOf(a, n); }
  public static double[] resize(double[] a, int n) { return Arrays.copyOf(a, n); }

  /** Orders perm[first..last) so that k1[perm[i]] ascends, k2 (may be null) breaking ties. */
  public static void argQsort(long[] perm, long[] k1, long[] k2, long first, long last) {
    // A null k2 makes every tie compare as equal. Arrays.sort on objects is stable, so tied
    // entries keep their order from the input.
    sortRange(perm, first, last, Comparator.<Long>comparingLong(p -> k1[(int) (long) p])
              .thenComparingLong(p -> k2 == null ? 0 : k2[(int) (long) p]));
  }

  public static void argQsort(long[] perm, int[] k1, int[] k2, long first, long last) {
    sortRange(perm, first, last, Comparator.<Long>comparingInt(p -> k1[(int) (long) p])
              .thenComparingInt(p -> k2 == null ? 0 : k2[(int) (long) p]));
  }

  /**
   * Copies the range into boxed Longs so a Comparator can order it, then writes the sorted values
   * back into perm in place.
   */
  static void sortRange(long[] perm, long first, long last, Comparator<Long> cmp) {
    Long[] tmp = new Long[(int) (last - first)];
    for (int i = 0; i < tmp.length; ++i) tmp[i] = perm[(int) first + i];
    Arrays.sort(tmp, cmp);
    for (int i = 0; i < tmp.length; ++i) perm[(int) first + i] = tmp[i];
  }
}
