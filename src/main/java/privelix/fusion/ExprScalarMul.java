/*
 * Builds the two-dimensional expression M*x from a sparse dim0-by-dim1 matrix M, given as row,
 * column and value triplets, and a scalar expression x. The public constructor runs validate as an
 * argument to this(...), so bad data is rejected before the shape is set; the int it returns fills
 * the dummy parameter. eval runs x into ws and writes one output element per stored entry of M.
 * Each element is a copy of x's nonzero terms and constant, scaled by that entry's value, and the
 * result goes to pool as a sparse expression.
 */
package privelix.fusion;

/**
 * Implements linear expression $M*X$.
 * 
 */
public class ExprScalarMul extends BaseExpression {
  private int[]      msubi;
  private int[]      msubj;
  private int        mdim0;
  private int        mdim1;
  private double[]   mval;
  private Expression expr;

  protected ExprScalarMul(int dim0, int dim1, int[] subi, int[] subj, double[] cof, Expression expr, int dummy) {
    super(new int[] { dim0, dim1 });
    mdim0 = dim0;
    mdim1 = dim1;
    msubi = subi;
    msubj = subj;
    mval = cof;
    this.expr = expr;
  }

  public ExprScalarMul(int dim0, int dim1, int[] subi, int[] subj, double[] cof, Expression expr) {
    this(dim0, dim1, subi, subj, cof, expr, validate(dim0, dim1, subi, subj, cof, expr));
  }

  @Override
  public void eval(WorkStack pool, WorkStack ws, WorkStack barusage) {
    expr.eval(ws, pool, barusage);
    ws.pop_expr();


    final int nd   = ws.nd;
    final int nel_src = ws.nelem;
    final int nnz_src = ws.nnz;

    final boolean hassp  = ws.hassp;

    final int ptr_src = ws.ptr_base;
    final int spx_src = ws.sp_base;
    final int nzis_src= ws.nidxs_base;
    final int bfs_src = ws.bfix_base;
    final int cofs_src= ws.cof_base;

    final long[]   i64 = ws.i64;
    final double[] f64 = ws.f64;

    final int resnelem = mval.length;

    if (nd != 0)
      throw new privelix.fusion.DimensionError("Invalid expression shape");

    // An x with no elements gives an empty result that still carries the dim0-by-dim1 shape.
    if (nel_src == 0) {
      pool.alloc_expr(2, 0, 0,true);

      pool.i32[pool.shape_base + 0] = mdim0;
      pool.i32[pool.shape_base + 1] = mdim1;
    } else {
      final int nel_res = resnelem;
      // Each entry of M repeats all of x's nonzeros, e.g. 3 entries times 2 terms gives 6.
      final int nnz_res = resnelem * nnz_src;

      pool.alloc_expr(2, nel_res, nnz_res,true);

      int ptr_dst  = pool.ptr_base;        
      int nzi_dst  = pool.nidxs_base;
      int sp_dst   = pool.sp_base;

      int cof_dst  = pool.cof_base;
      int bf_dst   = pool.bfix_base;
      int shp_dst = pool.shape_base;
      final int[]    i32 = pool.i32;
      final long[]    i64r = pool.i64;
      final double[] f64r= pool.f64;

      i32[shp_dst + 0] = mdim0;
      i32[shp_dst + 1] = mdim1;

      int cnt = 0;

      i32[ptr_dst + 0] = 0;
      // Every output row copies the terms from x's first and only element, starting at offset 0.
      for (int i = 0; i < nel_res; ++i) {
        for (int k = 0; k < nnz_src; ++k)
          i64r[nzi_dst + cnt + k] = i64[nzis_src + k];
        for (int k = 0; k < nnz_src; ++k)
          f64r[cof_dst + cnt + k] = f64[cofs_src + k] * mval[i];
        // The sparsity index is the row-major position, so entry (2,3) with dim1 = 4 gives 11; the
        // long cast keeps the product correct beyond int range. Because validate demands strictly
        // increasing pairs, these indices come out ascending and unique.
        i64r[sp_dst + i] = ((long)msubi[i] * mdim1 + msubj[i]);

        f64r[bf_dst + i] = mval[i] * f64[bfs_src + 0];
        cnt += nnz_src;
        i32[ptr_dst + i + 1] = cnt;
      }
      ;
    }
  }

  private static int validate(int dim0, int dim1, int[] subi, int[] subj, double[] cof, Expression expr) {
    if (expr.getND() != 0)
      throw new privelix.fusion.DimensionError("Invalid operand dimensions");
    if (dim0 < 0 || dim1 < 0)
      throw new privelix.fusion.DimensionError("Invalid operand dimensions");
    if (subi.length != subj.length || subi.length != cof.length)
      throw new privelix.fusion.LengthError("Invalid matrix data");

    final int nz = subi.length;
    boolean boundproblem = false;
    boolean sortproblem = false;
    for (int i = 0; i < nz; ++i) {
      if (subi[i] < 0 || subi[i] >= dim0 || subj[i] < 0 || subj[i] >= dim1)
        boundproblem = true;
    }
    // Entries must be in strictly increasing row-major order, so a repeated (row, column) pair is
    // rejected as well.
    for (int i = 0; i < nz - 1; ++i) {
      if (subi[i] > subi[i + 1] || (subi[i] == subi[i + 1] && subj[i] >= subj[i + 1]))
        sortproblem = true;
    }
    if (boundproblem)
      throw new privelix.fusion.LengthError("Invalid matrix data");
    if (sortproblem)
      throw new privelix.fusion.LengthError("Unsorted matrix data");

    return 1;
  }

  @Override
  public String toString() {
    return new privelix.fusion.Utils.StringBuffer().a("ExprScalarMul(M,").a(expr.toString()).a(")").toString();
  }

}
