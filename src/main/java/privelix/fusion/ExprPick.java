/*
 * Selects a list of elements from a child expression by flat row-major index and returns them as a
 * one-dimensional expression of that length, in list order with repeats allowed. The constructors
 * turn either coordinate tuples or flat indices into the checked idxs array. eval runs the child
 * into ws and builds the result on pool. With dense input each index addresses the child's row
 * directly; with sparse input each index is first located by binary search in the sparsity
 * indices, and an index that isn't stored yields an empty row with a zero constant. Both paths
 * pass false to alloc_expr and write no sparsity indices.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class ExprPick extends BaseExpression {
  private Expression expr;
  private long[]     idxs;

  /**
   * Create new element picker for expression.
   * 
   * @param e The expression to pick elements from.
   * @param idxs Indices as $0\leq i_{kj}<d_j$;
   *          <ul>
   *          <li><i>kj</i> - k^th element, j-th dimension.
   *          <li><i>d<sub>j</sub></i>
   *          </ul>
   */
  public ExprPick(Expression e, int[][] idxs) {
    super(new int[] { idxs.length });
    int[] shp = e.getShape();
    int nd = shp.length;
    expr = e;
    this.idxs = new long[idxs.length];
    long[] cidxs = this.idxs;

    // Only the first tuple's length is compared with the dimension count, and every coordinate is
    // bounds-checked before any tuple is converted.
    if (idxs[0].length != nd)
      throw new privelix.fusion.DimensionError("Mismatching shape and index dimensions");
    boolean outside_bound = false;
    for (int i = 0; i < idxs.length; ++i)
      for (int d = 0; d < nd; ++d)
        if (idxs[i][d] < 0 || idxs[i][d] >= shp[d])
          outside_bound = true;

    if (outside_bound)
      throw new privelix.fusion.IndexError("Pick index out of bounds");

    // Row-major strides, so tuple (1,2) in shape (2,3) becomes 1*3+2 = 5.
    long[] shpprod = new long[nd];
    shpprod[nd - 1] = 1;
    for (int d = 1; d < nd; ++d) {
      shpprod[nd - d - 1] = shpprod[nd - d] * shp[nd - d];
    }

    for (int i = 0; i < idxs.length; ++i) {
      long idx = 0;
      for (int d = 0; d < nd; ++d) {
        idx += shpprod[d] * (idxs[i][d]);
      }
      cidxs[i] = idx;
    }
  }

  /**
   * Create new element picker for expression.
   * 
   * @param e The expression to pick elements from.
   * @param idxs Integer indices $0\leq i<d$;
   *          <ul>
   *          <li><i>d<sub>j</sub></i>
   *          </ul>
   */
  public ExprPick(Expression e, long[] idxs) {
    super(new int[] { idxs.length });
    expr = e;
    // Flat indices are checked against the total element count of the child's shape.
    long size = Set.size(e.getShape());
    boolean outside_bound = false;
    for (int i = 0; i < idxs.length; ++i)
      {
        if (idxs[i] < 0 || idxs[i] >= size)
          outside_bound = true;
      }

    if (outside_bound)
      throw new privelix.fusion.IndexError("Pick index out of bounds");

    this.idxs = Tools.arraycopy(idxs);
  }

  @Override
  public void eval(WorkStack pool, WorkStack ws, WorkStack barusage) {
    expr.eval(ws, pool, barusage);
    ws.pop_expr();

    final int  nd      = ws.nd;
    final int  shp_src = ws.shape_base;
    final int  nelemsrc = ws.nelem;
    final int  nnzsrc   = ws.nnz;
    final boolean hassp = ws.hassp;

    final int    ptr_src   = ws.ptr_base;
    final int    spx_src   = ws.sp_base;
    final int    nzis_src  = ws.nidxs_base;
    final int    bfs_src   = ws.bfix_base;
    final int    cofs_src  = ws.cof_base;

    final int[]    i32 = ws.i32;
    final long[]    i64 = ws.i64;
    final double[] f64 = ws.f64;


    final long []  cidxs= this.idxs;
    
    // For a dense child, element position equals flat index, so the child's ptr array is indexed
    // by the picked index itself.
    if (!hassp) {
      final int nnzres = 1;
      int nnz = 0;
      // The result's nonzero count is summed first so alloc_expr can reserve exact room; a
      // repeated index counts its row again.
      for (int i = 0; i < cidxs.length; ++i)
        nnz += i32[ptr_src + (int) cidxs[i] + 1] - i32[ptr_src + (int) cidxs[i]];

      // The first argument is the result's dimension count, one, which matches the single entry
      // written at shape_base.
      pool.alloc_expr(nnzres, cidxs.length, nnz,false);

      int cofresp = pool.cof_base;
      int bfresp = pool.bfix_base;
      int nzi_dst = pool.nidxs_base;
      int ptr_dst = pool.ptr_base;
      int shape_base = pool.shape_base;
      final int[] i32r = pool.i32;
      final long[] i64r = pool.i64;
      final double[] f64r = pool.f64;

      int nz = 0;
      i32r[shape_base] = cidxs.length;
      i32r[ptr_dst] = 0;

      // ptr_dst[i+1] is the running nonzero total, so row i spans ptr_dst[i] to ptr_dst[i+1].
      for (int i = 0; i < cidxs.length; ++i) {
        int frompos = i32[ptr_src + (int) cidxs[i] ];
        int topos = i32[ptr_src + ((int) cidxs[i]) + 1];
        for (int zi = frompos; zi < topos; ++zi) {
          i64r[nzi_dst + nz] = i64[nzis_src + zi];
          f64r[cofresp + nz] = f64[cofs_src + zi];
          ++nz;
        }

        f64r[bfresp + i] = f64[bfs_src + (int) cidxs[i]];
        i32r[ptr_dst + i + 1] = nz;
      }
    } else {
      final int nnzres = 1;
      final int elemres = cidxs.length;
      int nnz = 0;

      // Positions found here are kept in barusage scratch so the second pass, after alloc_expr,
      // can reuse them; -1 marks an index with no stored element.
      int idx_b = barusage.alloci32(cidxs.length);
      final int pos[] = barusage.i32;

      for (int i = 0; i < cidxs.length; ++i) {
        // Binary search for the first sparsity position not below cidxs[i]
        int beg = -1;
        int end = nelemsrc;

        // The invariant is spx[beg] < target <= spx[end], with -1 and nelemsrc as sentinels, which
        // needs the child's sparsity indices in ascending order. On exit beg+1 is the first
        // position not below the target: for spx = {1,4,7} and target 4 the loop stops at beg=0,
        // giving position 1; for target 5 it stops at beg=1, giving position 2, whose value 7 is
        // no match.
        while (beg < end - 1) {
          final int mid = (end + beg + 1) / 2;
          if (i64[spx_src + mid] >= cidxs[i])
             end = mid;
          else {beg = mid;};
        }          
        ++beg;

        if (beg < nelemsrc &&
            i64[spx_src + beg] == cidxs[i]) {
          pos[idx_b + i] = beg;
          nnz += i32[ptr_src + beg + 1] - i32[ptr_src + beg];
        }
        else pos[idx_b + i] = -1;
      }

      pool.alloc_expr(nnzres, elemres, nnz,false);

      int nzi_dst  = pool.nidxs_base;
      int ptr_dst  = pool.ptr_base;

      int cofresp  = pool.cof_base;
      int bfresp   = pool.bfix_base;
      int shpres_0 = pool.shape_base;

      final int[]    i32r = pool.i32;
      final long[]    i64r = pool.i64;
      final double[] f64r = pool.f64;

      int nz = 0;
      i32r[shpres_0] = cidxs.length;
      i32r[ptr_dst]  = 0;

      for (int i = 0; i < cidxs.length; ++i) {
        if (pos[idx_b+i] >= 0) {
          int beg = pos[idx_b+i];

          int frompos = i32[ptr_src + beg];
          int topos = i32[ptr_src + beg + 1];
          for (int zi = frompos; zi < topos; ++zi) {
            i64r[nzi_dst + nz] = i64[nzis_src + zi];
            f64r[cofresp + nz] = f64[cofs_src + zi];
            ++nz;
          }
          f64r[bfresp + i] = f64[bfs_src + beg];
        } else {
          // An index with no stored element reads as zero, with no nonzeros and a zero constant,
          // but still gets a ptr entry so output positions stay aligned.
          f64r[bfresp + i] = 0.0;
        }
        i32r[ptr_dst + i + 1] = nz;
      }
    }
  }

  public String toString(){return "ExprPick()";}
}
