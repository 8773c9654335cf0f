/*
 * Represents a constant expression with fixed values only, either dense over the full shape or
 * given at the listed sparsity positions. The constructors copy or fill the values and check them
 * against the shape. eval writes an expression with zero terms.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class ExprConst extends BaseExpression {
  private long[] sparsity;
  private double[] bfix;

  public ExprConst(final int[] shape, final long[] sparsity, final double[] bfix) {
    super(shape);
    this.bfix     = Tools.arraycopy(bfix);
    this.sparsity = sparsity!=null ? Tools.arraycopy(sparsity) : null;

    validate(shape, bfix,sparsity);
  }

  public ExprConst(final int[] shape, final long[] sparsity, double val) {
    super(shape);

    // Every element gets val: one per listed position, or one per entry of the full shape when
    // sparsity is null.
    long n = sparsity==null ? Set.size(shape) : sparsity.length;
    this.bfix = new double[ (int)n ];
    for (long i=0; i<n; ++i) this.bfix[(int)i] = val;
    this.sparsity = sparsity!=null ? Tools.arraycopy(sparsity) : null;

    validate(shape, bfix,sparsity);
  }

  @Override
  public void eval(final WorkStack result, final WorkStack work, final WorkStack scratch) {
    final int[] shape = getShape();
    final int   nd    = shape.length;
    final int   nelem = bfix.length;

    // Sparsity is emitted only when fewer positions than the full shape size are listed; a list of
    // full length is written as dense.
    final boolean hassp = (sparsity != null && sparsity.length < Set.size(shape));

    result.alloc_expr(nd,nelem,0,hassp);

    final int     shape_base = result.shape_base;
    final int     ptr_base   = result.ptr_base;
    final int     sp_base    = result.sp_base;
    final int     idx_base   = result.nidxs_base;
    final int     bfix_base  = result.bfix_base;
    final int     cof_base   = result.cof_base;
    final int[]    i32 = result.i32;
    final long[]   i64 = result.i64;
    final double[] f64 = result.f64;

    for (int i=0; i<nd; ++i )    i32[shape_base + i]  = shape[i];
    if (hassp) for (int i=0; i<sparsity.length; ++i) i64[sp_base+i] = sparsity[i];
    for (int i=0; i<nelem; ++i ) f64[bfix_base  + i] = bfix[i];
    // All ptr entries are 0, so each element has an empty term range and nnz is 0.
    for (int i=0; i<nelem+1; ++i) i32[ptr_base   + i] = 0;
  }

  /**
   * Sparse input needs one value per index and each index in [0, size); dense input needs exactly
   * size values.
   */
  private static void validate(final int[] shape, final double[] bfix, final long[] sparsity) {
    long size = Set.size(shape);

    if (sparsity!=null)   {
      if (sparsity.length != bfix.length)
        throw new LengthError("Mismatching data lengths");
      boolean violated = false;
      for (int i=0; i<sparsity.length; ++i)
        violated = violated || (sparsity[i]<0 || sparsity[i]>=size);
      if (violated)
        throw new IndexError("Invalid sparsity index");
    }
    else {
      if (bfix.length != size)
        throw new LengthError("Mismatching data length");
    }
  }
  
  @Override
  public String toString() { 
      return "ExprConst()"; 
  }
}
