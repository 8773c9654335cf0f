package privelix.fusion;

/** Shape helpers; shapes are row-major everywhere. */
public class Set {
  /** The product of the extents; an empty shape has size 1. */
  public static long size(int[] shape) {
    // Any zero extent makes the size 0.
    long s = 1;
    for (int d : shape) s *= d;
    return s;
  }

  public static int[] make(int d0) { return new int[] { d0 }; }
  public static int[] make(int d0, int d1) { return new int[] { d0, d1 }; }
  /**
   * A copy, so later changes to the argument don't reach it.
   */
  public static int[] make(int[] shape) { return shape.clone(); }

  /** The shape of the slice [first, last) of shape, which it must lie in. */
  public static int[] sliceshape(int[] shape, int[] first, int[] last) {
    if (shape.length != first.length || shape.length != last.length)
      throw new DimensionError("Mismatching slice shape");
    int[] r = new int[shape.length];
    for (int d = 0; d < shape.length; ++d) {
      // first == last is allowed and gives an empty extent.
      if (last[d] < first[d] || first[d] < 0 || last[d] > shape[d])
        throw new SliceError("Slice is out of bounds");
      r[d] = last[d] - first[d];
    }
    return r;
  }

  public static boolean match(int[] a, int[] b) { return java.util.Arrays.equals(a, b); }

  /** The coordinates of a linear index, for example shape {2,3} and 4 give {1,1}. */
  public static int[] idxtokey(int[] shape, long idx) {
    int[] key = new int[shape.length];
    for (int d = shape.length - 1; d >= 0; --d) {
      // The last dimension varies fastest.
      key[d] = (int) (idx % shape[d]);
      idx /= shape[d];
    }
    return key;
  }

  public static String indexToString(int[] shape, long idx) {
    int[] key = idxtokey(shape, idx);
    Utils.StringBuffer sb = new Utils.StringBuffer();
    // Commas go only between coordinates, so {1,1} prints as 1,1.
    for (int d = 0; d < key.length; ++d) (d > 0 ? sb.a(",") : sb).a(key[d]);
    return sb.toString();
  }
}
