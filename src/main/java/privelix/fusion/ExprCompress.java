/*
 * Each term of every element gets its indices sorted and merged. Coefficients of equal indices are
 * summed, and a result term is dropped when its index is 0 or its sum lies within [-eps, eps].
 * eval evaluates the child into temp, then builds the compacted expression in result. If the terms
 * are already strictly increasing, nonzero and outside the eps band, they are copied unchanged.
 * Otherwise arg_sort orders each element's terms by index in scratch, and two passes over that
 * order first count and then write the surviving terms. scratch is cleared at the end.
 */
package privelix.fusion;

public class ExprCompress extends BaseExpression {
  private double eps = 0.0;
  private Expression expr;

  public ExprCompress(final Expression expr) {
    super(expr.getShape());
    this.expr = expr;
  }

  public ExprCompress(final Expression expr, final double eps) {
    super(expr.getShape());
    this.eps = eps;
    this.expr = expr;
  }

  @Override
  public void eval(final WorkStack result, final WorkStack temp, final WorkStack scratch) {

    // The child is evaluated into temp, with result as its work stack, so that result stays free
    // to receive the compressed copy.
    expr.eval(temp, result, scratch);

    // pop_expr exposes the child's header and array bases through temp's fields, which are copied
    // to locals here.
    temp.pop_expr();
    int     nd = temp.nd;
    int     shape_base = temp.shape_base;
    int     nelem = temp.nelem;
    int     nnz = temp.nnz;
    boolean hassp = temp.hassp;
    int     ptr_base = temp.ptr_base;
    int     sp_base = temp.sp_base;
    int     nidxs_base = temp.nidxs_base;
    int     bfix_base = temp.bfix_base;
    int     cof_base = temp.cof_base;

    int[]    i32 = temp.i32;
    long[]   i64 = temp.i64;
    double[] f64 = temp.f64;

    int[] shape = new int[nd];
    for (int i=0; i<nd; ++i) shape[i] = i32[shape_base + i];

    // The fast path needs, in every element, each index to be nonzero and strictly greater than
    // the previous one; duplicates or a 0 index force the merge path.
    boolean sorted = true;
    for (int e=0; e<nelem; ++e)
      for (int j=i32[ptr_base + e]; j < i32[ptr_base + e + 1]; ++j)
        sorted = sorted && (i64[nidxs_base+j] != 0) && (j == i32[ptr_base + e] || i64[nidxs_base + j-1] < i64[nidxs_base + j]);

    // Coefficients must also lie strictly outside [-eps, eps]; with the default eps of 0.0 this
    // only rejects exact zeros.
    if (sorted)
      for (int i=0; i<nnz; ++i)
        sorted = sorted && (f64[cof_base+i] < (0.0-eps) || (0.0+eps) < f64[cof_base+i]);

    if (sorted) // already sorted and without small coefficients
    {
      // The fast path keeps the same nelem, nnz and sparsity flag and copies shape, ptr, sparsity,
      // bfix, indices and coefficients verbatim.
      result.alloc_expr(nd, nelem, nnz, hassp);
      int    rptr_base = result.ptr_base;
      int    rnidxs_base = result.nidxs_base;
      int    rsp_base = result.sp_base;
      int    rcof_base = result.cof_base;
      int    rbfix_base = result.bfix_base;
      int    rshape_base = result.shape_base;
      int[]    i32r      = result.i32;
      long[]   i64r      = result.i64;
      double[] f64r      = result.f64;

      for (int i=0; i < nd; ++i)               i32r[rshape_base + i] = shape[i];
      for (int i=0; i < nelem+1; ++i)          i32r[rptr_base  + i] = i32[ptr_base + i];
      if (hassp) for (int i=0; i < nelem; ++i) i64r[rsp_base   + i] = i64[sp_base  + i];
      for (int i=0; i < nelem; ++i)            f64r[rbfix_base + i] = f64[bfix_base + i];
      for (int i=0; i < nnz; ++i)              i64r[rnidxs_base + i] = i64[nidxs_base + i];
      for (int i=0; i < nnz; ++i)              f64r[rcof_base + i] = f64[cof_base + i];

    }
    else {

      int p_order = scratch.alloci32(nnz);
      // For each term slot j, arg_sort writes into order at p_order+j a term position within that
      // element, so that walking p from ptr[e] to ptr[e+1] visits the element's terms in ascending
      // index order.
      arg_sort(temp,scratch,p_order,nelem,nnz,ptr_base,nidxs_base);
      // The array is read only after arg_sort returns, so it reflects the allocations arg_sort
      // made in scratch.
      int[]  order = scratch.i32;

      // The first pass only counts the surviving merged terms so that alloc_expr can size result
      // exactly; the second pass repeats the same grouping to fill it.
      nnz = 0;
      int[] i32r = result.i32;
      for (int e=0; e<nelem; ++e) {
        int plast = i32[ptr_base + e+1];
        int p = i32[ptr_base + e];
        if (p < plast) {
          for (; p < plast; )
          {
            double csum = 0.0;
            long   idx = i64[nidxs_base + order[p_order+p]];

            if (idx == 0)
            {
              ++p;
              continue;
            }

            // Sorting makes equal indices adjacent, so each run of one index is summed into a
            // single coefficient.
            for (; p < plast && i64[nidxs_base + order[p_order + p]] == idx; ++p)
              csum += f64[cof_base + order[p_order + p]];

            if (idx != 0 && (csum < -eps || eps < csum))
              nnz += 1;
          }
        }
      }

      result.alloc_expr(nd, nelem, nnz, hassp);

      int rnidxs_base = result.nidxs_base;
      int rshape_base = result.shape_base;
      int rsp_base    = result.sp_base;
      int rcof_base   = result.cof_base;
      int rbfix_base  = result.bfix_base;
      int rptr_base   = result.ptr_base;
      i32r          = result.i32;
      long[]   i64r = result.i64;
      double[] f64r = result.f64;

      for (int i=0; i < nd; ++i)           i32r[rshape_base + i] = shape[i];
      for (int i=0; i < nelem; ++i)        f64r[rcof_base   + i] = 0;
      for (int i=0; i < nelem; ++i)        f64r[rbfix_base  + i] = f64[bfix_base + i];
      if (hassp) for (int i=0; i < nelem; ++i) i64r[rsp_base + i] = i64[sp_base  + i];

      nnz = 0;
      int nidxs_offset = rcof_base - rnidxs_base;

      i32r[rptr_base] = 0;
      for (int e=0; e<nelem; ++e)
      {

        int plast = i32[ptr_base + e+1];
        int p = i32[ptr_base + e];
        if (p < plast )
        {
          for (; p < plast; )
          {
            double csum = 0.0;
            long   idx = i64[nidxs_base + order[p_order+p]];

            for (; p < plast && i64[nidxs_base + order[p_order + p]] == idx; ++p)
              csum += f64[cof_base + order[p_order + p]];

            // Example with eps 0: indices [5,2,5,0] and coefficients [1,3,-1,4] sort to 0,2,5,5;
            // index 0 is dropped, index 2 keeps 3, and index 5 sums to 0 and is dropped, leaving
            // one term.
            if (idx != 0 && (csum < -eps || eps < csum))
            {
              i64r[rnidxs_base + nnz] = idx;
              f64r[rcof_base   + nnz] = csum;
              nnz += 1;
            }
          }
        }
        // ptr holds the running count of written terms, so element e's terms occupy ptr[e] up to
        // ptr[e+1].
        i32r[rptr_base + e+1] = nnz;
      }
    }

    // Clearing scratch releases the order array and the buffers allocated in arg_sort.
    scratch.clear();
  }

  /**
   * Elements of length 1 or 2 are ordered directly. Longer elements use a counting sort when their
   * index range imax-imin+1 is at most the element length, and a bottom-up merge sort otherwise.
   * Results are absolute term positions.
   */
  public static void arg_sort(final WorkStack operand, final WorkStack scratch, int p_order, final int n, final int nnz, final int ptr_base, final int nidxs_base)
  {
    int maxn = 0;
    int[]  i32 = operand.i32;
    for (int i=0; i<n; ++i)
      if (i32[ptr_base+i+1] - i32[ptr_base+i] > maxn)
        maxn = i32[ptr_base+i+1] - i32[ptr_base+i];
    // The 2*maxn buffer is allocated only when some element has more than 2 terms, because only
    // the longer cases use p_idx.
    int p_idx  = maxn>2 ? scratch.alloci32(2*maxn) : 99999;
    int[] order = scratch.i32;

    i32 = operand.i32;
    long[] i64 = operand.i64;

    for (int e=0; e<n; ++e)
    {
      int plast = i32[ptr_base+e+1];
      int p = i32[ptr_base+e];
      int elen = plast - p;
      if (elen != 0)
      {
        if (elen == 1)
          order[p_order + p] = p;
        else if (elen == 2)
          if (i64[nidxs_base+p] <= i64[nidxs_base+p+1])
          {
            order[p_order + p] = p;
            order[p_order + p+1] = p+1;
        }
        else
        {
          order[p_order + p] = p+1;
          order[p_order + p+1] = p;
        }
        else
        {
          long imin = i64[nidxs_base+p];
          long imax = i64[nidxs_base+p];
          boolean sorted = false;
          for (int k=p+1; k<plast; ++k)
          {
            sorted = sorted && (i64[nidxs_base + k-1] <= i64[nidxs_base + k]);
            if (imin > i64[nidxs_base+k]) imin = i64[nidxs_base + k];
            if (imax < i64[nidxs_base+k]) imax = i64[nidxs_base + k];
          }

          if (sorted)
            for (int k=p; k<plast; ++k)
              order[p_order + k] = k;
          else if (imax-imin+1 <= elen)
          {
            // Counting sort example: indices [7,5,6] at p give imin 5 and range 3; the counts
            // [0,1,1,1] have prefix sums [0,1,2,3], and the placement writes p+1, p+2, p.
            long iterated = imax - imin + 1;
            for (long k=0; k<iterated+1; ++k)
              order[p_idx + (int)k] = 0;
            for (int k=p; k<plast; ++k)
            {
              int idx = p_idx + (int)(i64[nidxs_base + k] - imin + 1);
              order[idx] += 1;
            }
            for (long k=0; k<iterated; ++k)
              order[p_idx + (int)(k+1)] += order[p_idx + (int)k];

            for (int k=p; k<plast; ++k)
            {
              int idx = p_idx + (int)(i64[nidxs_base + k] - imin);
              order[p_order + p + order[idx]] = k;
              order[idx] += 1;
            }
          }
          else
          {
            // p0 and p1 are the two halves of the 2*maxn buffer and hold relative positions
            // 0..elen-1; each pass merges runs of length step from p0 into p1.
            int step = 1;
            int p0 = p_idx;
            int p1 = p_idx + elen;
            for (int k=0; k<elen; ++k)
              order[p0 + k] = k;
            while (step < elen)
            {
              // nstep counts pairs of runs, adding one when a trailing left run still has a right
              // run; for elen 5 and step 4, 5/4/2 is 0 and 0+4<5, so one merge of [0,4) with [4,5)
              // happens.
              int nstep = (elen)/step/2;
              if (nstep * 2*step + step < elen) nstep += 1;
              int k = 0;
              for (int step_idx=0; step_idx < nstep; ++step_idx)
              {
                int a = step_idx*step*2;
                int pte = a + 2*step < elen ? a + 2*step : elen;
                int pt_1 = a;
                int pt_2 = a + step;
                while (pt_1 < a+step && pt_2 < pte)
                  if (i64[nidxs_base + order[p0 + pt_1] + p] <= i64[nidxs_base + order[p0 + pt_2] + p])
                    order[p1 + (k++)] = order[p0 + (pt_1++)];
                else
                    order[p1 + (k++)] = order[p0 + (pt_2++)];
                while (pt_1 < a+step) order[p1 + (k++)] = order[p0 + (pt_1++)];
                while (pt_2 < pte)    order[p1 + (k++)] = order[p0 + (pt_2++)];
              }
              // A trailing run with no partner is copied unchanged so p1 stays complete.
              if (nstep*2*step < elen)
                for (int i = nstep*2*step; i < elen; ++i)
                  order[p1 + (k++)] = order[p0 + i];

              // After the swap p0 holds the merged pass, so the last merged result is always at
              // p0.
              int pt  = p0;
              p0 = p1;
              p1 = pt;

              step *= 2;

            }
            for (int i=0; i < elen; ++i)
              order[p_order + p + i] = order[p0+i]+p;
          }
        }
      }
    }
  }

  /**
   * Writes the identity into order, then reads each element's bounds from order at ptr_base and
   * merge sorts that range by idx value. It alternates between the p_order and p_idx regions and
   * copies the final run back to p_order.
   */
  public static void merge_sort(int p_order, int p_idx, int n, int nnz, int ptr_base, int nidxs_base, int[] order, long[] idx)
  {
    for (int i=0; i<nnz; ++i)
      order[p_order + i] = i;
    for (int e=0; e<n; ++e)
    {
      int p0   = p_order;
      int aux0 = p_idx;
      int plast  = order[ptr_base + e+1];
      int p = order[ptr_base + e];
      if (p+1 < plast) //have more than one element
      {
        int L = 0;
        // L is floor(log2 N), so L+1 levels double the run length past N; for N 5, steps 1, 2 and
        // 4 are used.
        for (int N = plast-p; N>1; N/=2)
          ++L;
        int N = plast - p;

        int step = 1;
        for (int level = 0; level < L+1; ++level)
        {
          int M = (N+step-1)/step/2;
          int k = p;
          for (int m=0; m < M; ++m)
          {
              int l = m*step*2 + p;
              int le = l + 2*step < plast  ? l + 2*step : plast;
              int l_end = l + step;
              int l_2 = l + step;

            while (l < l_end && l_2 < le)
              if (idx[nidxs_base + order[p0+l]] <= idx[nidxs_base + order[p0+l_2]])
                order[aux0+(k++)] = order[p0+(l++)];
              else
                  order[aux0+(k++)] = order[p0+(l_2++)];
            while (l < l_end) order[aux0+(k++)] = order[p0+(l++)];
            while (l_2 < le)  order[aux0+(k++)] = order[p0+(l_2++)];
          }
          // Positions past the last merged pair are carried over so aux0 holds the whole range.
          for (int i=k;  i < plast; ++i)
            order[aux0+i] = order[p0+i];

          int t = p0;
          p0 = aux0;
          aux0 = t;

          step *= 2;
        }
      }
      for (int i=p; i<plast; ++i)
        order[p_order + i] = order[p0+i];
    }
  }

  @Override
  public String toString() { return (new privelix.fusion.Utils.StringBuffer()).a("ExprCompress(").a(expr.toString()).a(")").toString(); }

}
