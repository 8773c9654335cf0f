/*
 * Evaluates the child and turns a sparse result into a dense one with the same shape. Positions
 * that are absent get a zero constant and an empty term range. Term indices and coefficients stay
 * in place.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class ExprDense extends BaseExpression {
  private Expression expr;
  public ExprDense(final Expression expr) {
      super(expr.getShape());
      this.expr = expr;
  }

  @Override
  public void eval(final WorkStack result, final WorkStack work, final WorkStack scratch) {
    expr.eval(result,work,scratch);

    result.peek_expr();
    final int     nd         = result.nd;
    final int     shape_base = result.shape_base;
    final int     nelem      = result.nelem;
    final int     nnz        = result.nnz;
    final boolean hassp      = result.hassp;
    final int     ptr_base   = result.ptr_base;
    final int     sp_base    = result.sp_base;
    final int     bfix_base  = result.bfix_base;

    int[]    i32  = result.i32;
    long[]   i64  = result.i64;
    double[] f64  = result.f64;

    final int[] shape  = new int[nd];
    for (int i=0; i<nd; ++i)
      shape[i] = i32[shape_base + i];

    if  (! hassp)
    {
      scratch.clear();
      return;
    }

    final int n = (int)Set.size(shape);

    // This pops the header: nd, the nd extents, nelem, nnz and the sparsity flag.
    result.popi32(nd+4);

    // When every position is listed, only the sparsity indices are removed and the header is
    // pushed back with flag 0.
    if (n == nelem)
    {
        result.popi64(nelem);
        result.pushi32(0);
        result.pushi32(nnz);
        result.pushi32(nelem);
        int p_shape = result.alloci32(nd);
        for (int i=0; i<nd; ++i)
          result.i32[p_shape+i] = shape[i];
        result.pushi32(nd);
        result.peek_expr();
    }
    else
    {
      // bfix and ptr are saved to scratch before being popped, so the sparsity array can still be
      // read while the dense arrays are built.
      int ptr = scratch.alloci32(n+1);
      int bfix = scratch.allocf64(n);

      int[]    i32s  = scratch.i32;
      double[] f64s  = scratch.f64;
      Tools.arraycopy(f64,bfix_base,f64s,bfix, nelem);
      Tools.arraycopy(i32,ptr_base,i32s,ptr,   nelem+1);

      result.popi32(nelem+1);
      result.popf64(nelem);

      int  ptrc  = result. alloci32(n+1);
      int  bfixc = result.allocf64(n);
      i32 = result.i32;
      i64 = result.i64;
      f64 = result.f64;

      i32[ptrc] = 0;
      if (nelem > 0)
      {
        for (int i=0, p=0; i<n; ++i)
        {
          // Sparsity entries are matched in ascending order. Example: n 4, sparsity [1,3] and ptr
          // [0,2,3] give the dense ptr [0,0,2,2,3], whose end equals nnz 3.
          if (p<nelem && i64[sp_base+p] == i)
          {
            f64[bfixc+i] = f64s[bfix+p];
            p += 1;
          }
          else
            f64[bfixc+i] = 0.0;
          i32[ptrc+i+1] = i32s[ptr+p];
        }
      }
      else
      {
        for (int i=0; i<n; ++i)
        {
          f64[bfixc+i] = 0.0;
          i32[ptrc+i+1] = 0;
        }
      }

      result.popi64(nelem);
      result.pushi32(0);
      result.pushi32(nnz);
      result.pushi32(n);
      for (int i=0; i<nd; ++i)
        result.pushi32(shape[i]);
      result.pushi32(nd);

      // The last dense ptr entry must equal nnz; otherwise the terms would not line up with the
      // rebuilt elements.
      if (! (result.i32[ptrc+n] == nnz) )
        throw new FatalError("Internal: Mismatching ptr and nnz");
    }
    result.peek_expr();
    scratch.clear();
  }
  
  @Override
  public String toString() { return (new privelix.fusion.Utils.StringBuffer()).a("ExprDense(").a(expr.toString()).a(")").toString(); }
}
