/*
 * Reorders the dimensions of a child expression so that output dimension i is input dimension
 * perm[i]. The public constructor checks the permutation and delegates to the protected one, which
 * fixes the output shape through computeshape. eval runs the child into ws, reads its header and
 * arrays off the top, and rebuilds each element's row of nonzero indices and coefficients plus its
 * constant term on pool at the permuted position. It pushes the header last (sparsity flag,
 * nonzero count, element count, shape, dimension count), so the next reader pops it first.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class ExprPermuteDims extends BaseExpression {

  private int[]      dperm;
  private Expression expr;

  public ExprPermuteDims(int[] perm, Expression e) {
    // The protected constructor runs first and sets the shape, so the checks below run on an
    // already built object; its third argument only selects that constructor.
    this(perm,e,1);

    int[] sh = e.getShape();

    if (perm.length != sh.length)
      throw new privelix.fusion.LengthError("Invalid dimension permutation");
    // Check that perm is a proper permutation
    int[] m = new int[perm.length];
    // Counts how often each dimension is named. An entry outside [0, nd) fails at once, and any
    // count other than one afterwards means a repeat, e.g. {0,0} gives counts {2,0}.
    for (int i = 0; i < m.length; ++i) {
      if (perm[i] < 0 || perm[i] >= sh.length)
        throw new privelix.fusion.LengthError("Invalid dimension permutation");
      ++m[perm[i]];
    }
    for (int i = 0; i < m.length; ++i)
      if (m[i] < 1 || m[i] > 1)
        throw new privelix.fusion.LengthError("Invalid dimension permutation");

  }

  protected ExprPermuteDims(int[] perm, Expression e, int not_needed) {
    super(computeshape(perm, e.getShape()));
    this.expr = e;
    this.dperm = Tools.arraycopy(perm);
  }

  @Override
  public void eval(WorkStack pool, WorkStack ws, WorkStack barusage) {

    expr.eval(ws, pool, barusage);
    final int  nd       = ws.popi32();
    final int  shpsrc_ = ws.popi32(nd);
    final int[] shpperm = new int[nd];

    long[] sprodsrc = new long[nd];

    // Row-major strides of the source shape, e.g. shape (2,3) gives {3,1}.
    sprodsrc[nd - 1] = 1;
    for (int k = 1; k < nd; ++k)
      sprodsrc[nd - k - 1] = sprodsrc[nd - k] * ws.i32[shpsrc_ + nd - k];

    // Row-major strides of the target shape, built from the source lengths in permuted order; for
    // source (2,3) and perm {1,0} the target is (3,2) with strides {2,1}.
    shpperm[nd - 1] = 1;
    for (int k = 1; k < nd; ++k)
      shpperm[nd - k - 1] = shpperm[nd - k] * ws.i32[shpsrc_ + dperm[nd - k]];

    // The pops mirror the push order used for the output below: counts and flag first, then each
    // typed stack's arrays in reverse of allocation. Pops return base offsets, and the source data
    // is still read from ws while the result goes to pool.
    final int nelemsrc  = ws.popi32();
    final int nnzsrc    = ws.popi32();
    final boolean hassp = ws.popi32() != 0;
    final int ptr_src   = ws.popi32(nelemsrc + 1);
    final int spidx_src = hassp ? ws.popi64(nelemsrc) : -1;
    final int nzis_src  = ws.popi64(nnzsrc);
    final int bf_src    = ws.popf64(nelemsrc);
    final int nzs_src   = ws.popf64(nnzsrc);

    final int[] i32 = ws.i32;
    final long[] i64 = ws.i64;
    final double[] f64 = ws.f64;

    if (hassp) {
      long nz_nz_[] = new long[nelemsrc];

      // Decodes each stored source index into coordinates and re-linearizes them in target order.
      // In the (2,3), perm {1,0} example, source 5 = (1,2) becomes target (2,1) = 2*2+1 = 5, and
      // source 1 = (0,1) becomes target (1,0) = 2.
      for (int z = 0; z < nelemsrc; ++z) {
        long nz = 0;
        for (int k = 0; k < nd; ++k) {
          // Target coordinate k is source coordinate dperm[k]; it is read with the source strides
          // and re-linearized with the permuted strides.
          nz += (i64[spidx_src + z] / sprodsrc[dperm[k]] % i32[shpsrc_ + dperm[k]]) * shpperm[k];
        }
        nz_nz_[z] = nz;
      };
      long idx_[] = new long[nelemsrc];

      for (int z = 0; z < nelemsrc; ++z)
        idx_[z] = z;

      /* -- Sort to match ptr order [nz_nz_ = spindx[idx_[:]] ] ---- */
      CommonTools.argQsort(idx_, nz_nz_, null, 0L, nelemsrc);

      // idx_ has been sorted by the target indices in nz_nz_, so rows are copied in target order
      // and the new sparsity indices come out ascending.
      final int ptr_dst = pool.alloci32(nelemsrc + 1);
      final int nzi_dst = pool.alloci64(nnzsrc);
      final int spx_dst = pool.alloci64(nelemsrc);
      final int cof_dst = pool.allocf64(nnzsrc);
      final int bfx_dst = pool.allocf64(nelemsrc);

      pool.pushi32(1);
      pool.pushi32(nnzsrc);
      pool.pushi32(nelemsrc);
      for (int i = 0; i < nd; ++i)
        pool.pushi32(i32[shpsrc_ + dperm[i]]);
      pool.pushi32(nd);

      final int[] i32r = pool.i32;
      final long[] i64r = pool.i64;
      final double[] f64r = pool.f64;

      i32r[ptr_dst] = 0;
      int nz  = 0;
      int cnt = 0;
      // ptr_dst[z+1] is the running nonzero total, so element z's row spans ptr_dst[z] to
      // ptr_dst[z+1].
      for (int z = 0; z < nelemsrc; ++z) {
        long idx1 = idx_[z];
        int frompos = i32[ptr_src + (int) (idx1 + 0)];
        int topos = i32[ptr_src + (int) (idx1 + 1)];
        for (int m = frompos; m < topos; ++m) {
          i64r[nzi_dst + nz] = i64[nzis_src + m];
          f64r[cof_dst + nz] = f64[nzs_src + m];
          ++nz;
        }
        // The sparsity index and the constant term follow source element idx1 to its new slot z.
        i64r[spx_dst + z] = nz_nz_[(int) idx1];
        f64r[bfx_dst + z] = f64[(int) (bf_src + idx1)];
        ++cnt;
        i32r[ptr_dst + cnt] = nz;
      }
    } else /* is not sparse */{
      final int ptr_dst = pool.alloci32(nelemsrc + 1);
      final int nzi_dst = pool.alloci64(nnzsrc);
      final int cof_dst = pool.allocf64(nnzsrc);
      final int bfx_dst = pool.allocf64(nelemsrc);

      pool.pushi32(0);
      pool.pushi32(nnzsrc);
      pool.pushi32(nelemsrc);
      for (int i = 0; i < nd; ++i)
        pool.pushi32(i32[shpsrc_ + dperm[i]]);
      pool.pushi32(nd);

      final int[] i32r = pool.i32;
      final long[] i64r = pool.i64;
      final double[] f64r = pool.f64;

      i32r[ptr_dst] = 0;
      int cnt = 0;
      int nz  = 0;
      // In the dense case every target index z is visited in order and its source index idx1 is
      // computed; in the same example target 5 = (2,1) reads source 1*3+2 = 5, and target 2 =
      // (1,0) reads source (0,1) = 1.
      for (int z = 0; z < nelemsrc; ++z) {
        long idx1 = 0;
        // z is a target index: target coordinate k is source coordinate dperm[k].
        for (int k = 0; k < nd; ++k)
          idx1 += (z / shpperm[k]) % i32[shpsrc_ + dperm[k]] * sprodsrc[dperm[k]];

        int frompos = i32[ptr_src + (int) (idx1 + 0)];
        int topos = i32[ptr_src + (int) (idx1 + 1)];

        for (int m = frompos; m < topos; ++m) {
          i64r[nzi_dst + nz] = i64[nzis_src + m];
          f64r[cof_dst + nz] = f64[nzs_src + m];
          ++nz;
        }

        f64r[bfx_dst + cnt] = f64[(int) (bf_src + idx1)];
        ++cnt;
        i32r[ptr_dst + cnt] = nz;
      }
    }
  }

  /**
   * Output dimension i takes the length of input dimension perm[i]; perm is only checked after
   * this has run.
   */
  private static int[] computeshape(int[] perm, int[] sh) {
    int[] shout = new int[perm.length];
    for (int i = 0; i < perm.length; ++i)
      shout[i] = sh[perm[i]];
    return shout;
  }
}
