/*
 * The helpers are independent static tools, and the nested classes share no state. Every
 * long-offset arraycopy overload narrows its offsets and count to int and then hands them to
 * System.arraycopy, so callers may pass long counters but not values beyond the int range.
 */
package privelix.fusion;

/**
 * Small helpers shared by the modelling classes: array tools, a name-to-index map and a string
 * builder whose append methods chain.
 */
public class Utils {
  public static class Tools {
    /**
     * Returns an independent copy, or null for a null array, so the caller can keep the result
     * without aliasing the argument.
     */
    public static int[] arraycopy(int[] a) { return a == null ? null : a.clone(); }
    public static long[] arraycopy(long[] a) { return a == null ? null : a.clone(); }
    public static double[] arraycopy(double[] a) { return a == null ? null : a.clone(); }

    public static void arraycopy(int[] src, long srcoff, int[] dst, long dstoff, long n) {
      // Offsets and count must fit in int, since each cast keeps only the low 32 bits.
      System.arraycopy(src, (int) srcoff, dst, (int) dstoff, (int) n);
    }
    public static void arraycopy(long[] src, long srcoff, long[] dst, long dstoff, long n) {
      System.arraycopy(src, (int) srcoff, dst, (int) dstoff, (int) n);
    }
    public static void arraycopy(double[] src, long srcoff, double[] dst, long dstoff, long n) {
      System.arraycopy(src, (int) srcoff, dst, (int) dstoff, (int) n);
    }

    /** {a, a+1, ..., b-1}. */
    public static int[] range(int a, int b) {
      // When b <= a the array is empty: range(5, 3) gives {} and range(2, 5) gives {2, 3, 4}.
      int[] r = new int[Math.max(0, b - a)];
      for (int i = 0; i < r.length; ++i) r[i] = a + i;
      return r;
    }

    /** {0, 1, ..., n-1}. */
    public static long[] range(long n) {
      // A negative n makes the array allocation throw NegativeArraySizeException.
      long[] r = new long[(int) n];
      for (int i = 0; i < r.length; ++i) r[i] = i;
      return r;
    }

    public static double[] makevector(double v, int n) {
      double[] r = new double[n];
      java.util.Arrays.fill(r, v);
      return r;
    }

    public static double[] zeros(int n) { return new double[n]; }

    public static double sqrt(double v) { return Math.sqrt(v); }
  }

  public static class StringIntMap {
    private final java.util.HashMap<String, Integer> map;

    public StringIntMap() { map = new java.util.HashMap<>(); }
    /**
     * Copies the entries into a new HashMap, so changes to a clone leave the source map alone.
     */
    private StringIntMap(StringIntMap m) { map = new java.util.HashMap<>(m.map); }

    public void setItem(String key, int value) { map.put(key, value); }
    public boolean hasItem(String key) { return map.containsKey(key); }
    /**
     * Unboxing the null that a missing key returns throws NullPointerException, so check hasItem
     * first.
     */
    public int getItem(String key) { return map.get(key); }
    @Override
    public StringIntMap clone() { return new StringIntMap(this); }
  }

  public static class StringBuffer {
    private final StringBuilder sb = new StringBuilder();

    public StringBuffer a(String v) { sb.append(v); return this; }
    public StringBuffer a(int v) { sb.append(v); return this; }
    public StringBuffer a(long v) { sb.append(v); return this; }
    public StringBuffer a(double v) { sb.append(v); return this; }
    public StringBuffer a(long[] v) { sb.append(java.util.Arrays.toString(v)); return this; }
    public StringBuffer a(double[] v) { sb.append(java.util.Arrays.toString(v)); return this; }
    public StringBuffer lf() { sb.append('\n'); return this; }
    /**
     * Only the length is reset and the capacity is kept, so one buffer can build several strings
     * in turn.
     */
    public StringBuffer clear() { sb.setLength(0); return this; }
    @Override
    public String toString() { return sb.toString(); }
  }
}
