/*
 * Stacks several expressions into one along axis dim, either joining them along an existing axis,
 * where their sizes along dim add up, or along a new last axis when dim equals their rank, whose
 * length is the number of expressions. The constructor fixes the result shape through getshape,
 * which rejects an empty list and operands whose other axes differ. eval evaluates the operands
 * onto the work stack, pops their headers and writes one merged expression onto pushed. If every
 * operand is dense, it places elements by direct offset arithmetic. Otherwise it builds scratch
 * arrays in xs, sorts them by output index when dim is above zero, and copies them out.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

//========================================================================
public class ExprStack extends BaseExpression
{
  /**
   * Axis along which operands are joined; a value equal to the operands' rank appends a new
   * trailing axis.
   */
  private int dim;
  private Expression[] exprs;

  public ExprStack(Expression[] es, int dim)
  {
    // The shape must be computed statically because the super call has to come first.
    super(getshape(es,dim));
    // The operands are copied into a new array, so later writes to the caller's array do not
    // change this stack.
    exprs = new Expression[es.length];
    int i = 0;
    for (Expression e : es)
    { exprs[i] = e; ++i; }
    this.dim = dim;
  }

  @Override
  public void eval(WorkStack pushed, WorkStack work, WorkStack xs)
  {
    final int numexpr = exprs.length;
    // A single operand is evaluated straight into pushed with nothing to merge.
    if (numexpr == 1)
      exprs[0].eval(pushed,work,xs);
    else
    {
      // Operands are evaluated in reverse order with work and pushed swapped, so the pops below
      // yield exprs[0] first and index i in the header arrays matches exprs[i].
      for (int k = 0,up=numexpr; k < up; ++k)
        exprs[numexpr-k-1].eval(work,pushed,xs);

      int[] nd         = new int[numexpr];
      int[] shape_base = new int[numexpr];
      int[] nelem      = new int[numexpr];
      int[] nnz        = new int[numexpr];
      boolean[] hassp = new boolean[numexpr];
      int[] ptr_base   = new int[numexpr];
      int[] nidxs_base = new int[numexpr];
      int[] sp_base    = new int[numexpr];
      int[] cof_base   = new int[numexpr];
      int[] bfix_base  = new int[numexpr];

      int k = 0; 
      for (int i = 0,up=numexpr; i <up; ++i)
      {
        work.pop_expr();
        nd[i]        = work.nd;
        shape_base[i]= work.shape_base;
        nelem[i]     = work.nelem;
        nnz[i]       = work.nnz;
        hassp[i]     = work.hassp;
        ptr_base[i]  = work.ptr_base;
        sp_base[i]   = work.sp_base;
        nidxs_base[i]= work.nidxs_base;
        bfix_base[i] = work.bfix_base;
        cof_base[i]  = work.cof_base;
      }
      // All popped operands live in work's arrays; each *_base value is an offset into them.
      final int[]    i32 = work.i32;
      final long[]   i64 = work.i64;
      final double[] f64 = work.f64;

      //check shape
      final int nd0 = nd[0]; 
      final int shape_base0 = shape_base[0];
      boolean badshape = false;
      // ptrb stays true only while no operand carries a sparsity pattern, and it selects the dense
      // path.
      boolean ptrb     = !hassp[0]; 
      // Compares the axes before and after dim with those of the first operand, repeating at
      // evaluation time the check that getshape made at construction.
      for (int K = 1,up=numexpr; K < up; ++K)
      {
        badshape  = (badshape == false && (dim == K || nd[K]==nd0)) ? false : true;

        if (!badshape)
        {
          for (int d = 0,up2=dim; d < up2; ++d)
            badshape  = (badshape == false && (i32[shape_base0+d]==i32[shape_base[K]+d])) ? false : true;
        }
        
        if (!badshape)
        {
          for (int d = dim+1; d < nd0; ++d)
            badshape  = (badshape == false && (i32[shape_base0+d]==i32[shape_base[K]+d])) ? false : true;
        }
        
        ptrb = ptrb && !hassp[K];
      }
      if (badshape) throw new DimensionError("Mismatching expression dimensions");
      
      ///> count number of terms in new dim
      int d = 0;
      // d is the result's extent along dim. For example, shapes [2,3] and [2,5] with dim 1 give
      // d=8 and nd_=2, while with dim 2 they give d=2 and nd_=3.
      if (dim < nd0)
        for (int K = 0,up=numexpr; K < up; ++K)
          d += i32[shape_base[K]+dim];
      else
        d = numexpr;
      int nd_ = dim < nd0 ? nd0 : nd0+1;
      
      // The evaluated rank must agree with the shape fixed by the constructor.
      if (nd_ != getND())
        throw new UnexpectedError("Oops!!");
      
      ///> compute total number of elements
      int am=0;
      int noutnz = 0;
      int noutelm = 0;
      for (int K = 0,up=numexpr; K < up; ++K)
        noutnz += nnz[K];
      for (int K = 0,up=numexpr; K < up; ++K)
        noutelm += nelem[K];

      // slicesize is the product of the axes before dim and mid the product after it, so result
      // element (t,j,m) has linear index m + mid*(j + t*d).
      int slicesize = 1;
      for (int d2 = 0,up=dim; d2 < up; ++d2) slicesize *= i32[shape_base0+d2];

      ///> compute number of terms along the stacking dim for each expression
      int[] L = new int[numexpr];
      if (dim < nd0)
        for (int K = 0; K < numexpr; ++K) L[K] = i32[shape_base[K]+dim];
      else
        for (int K = 0; K < numexpr; ++K) L[K] = 1;
      int[] terms = new int[numexpr];

      ///> compute offsets along the stacking dim
      terms[0] = 0;
      // terms[K] is where operand K starts along dim, a prefix sum of L; L=[3,5] gives
      // terms=[0,3]. After the next loop am equals d.
      for (k = 1,am=0; k < numexpr; ++k)
        terms[k] = terms[k-1]+ L[k-1];

      am = 0;
      for (int K = 0,up=numexpr; K < up; ++K)
        am += L[K];

      int mid = 1;
      for (int d2 = dim+1,up=nd0; d2 < up; ++d2) mid *= i32[shape_base0+d2];

      // Each input element maps to exactly one output element. The first pass writes each
      // element's nonzero count one slot ahead and copies its constant, the prefix sum turns the
      // counts into start offsets, and the second pass copies indices and coefficients to those
      // starts.
      if (ptrb)
      {
        pushed.alloc_expr(nd_,noutelm,noutnz,false);
        final int ptr_base0   = pushed.ptr_base;
        final int shape_base1 = pushed.shape_base;
        final int nidxs_base1 = pushed.nidxs_base;
        final int cof_base1   = pushed.cof_base;
        final int bfix_base1  = pushed.bfix_base;
        final int[]    i32_1 = pushed.i32;
        final long[]   i64_1 = pushed.i64;
        final double[] f64_1 = pushed.f64;
        
        ///> copy shape
        for (int d2 = 0,up=nd0; d2 < up; ++d2) i32_1[shape_base1+d2] = i32[shape_base0+d2];
        // Overwrites the dim entry; when dim equals nd0 this fills the new trailing axis after the
        // nd0 copied axes.
        i32_1[shape_base1+dim] = d;
      
        i32_1[ptr_base0]    = 0;
        int ofs = 0;
        for (int K = 0; K < numexpr; ++K)
        {
          final int ptr_base_sub = ptr_base[K];
          for (int t = 0,cursize=0; t < slicesize; ++t)
            for (k = 0; k < L[K]; ++k)
              for (int m = 0; m < mid; ++m)
              {
                // Example: shapes [2,1] and [2,2] with dim 1 give slicesize 2, mid 1 and am 3, so
                // operand 0 lands at offsets 0 and 3 and operand 1 at 1, 2, 4 and 5.
                final int offset = m + mid*(k+ofs) + t*am*mid;

                i32_1[ptr_base0+offset+1] = (i32[ptr_base_sub+cursize+1]-i32[ptr_base_sub+cursize]);
                f64_1[bfix_base1+offset]   = f64[bfix_base[K]+cursize];
                cursize += 1;
              }

          ofs += L[K];
        }

        // Turns the per-element counts into cumulative row pointers.
        for (k = 0; k < noutelm; ++k)
          i32_1[ptr_base0+k+1] += i32_1[ptr_base0+k];
        
        ofs = 0;
        for (int K = 0,up=numexpr; K < up; ++K)
        {
          final int ptr_base_sub = ptr_base[K];
          for (int t = 0,cursize=0; t < slicesize; ++t)
            for (k = 0; k < L[K]; ++k)
              for (int m = 0; m < mid; ++m,cursize += 1)
              {
                final int offset = m + mid*(k+ofs) + t*am*mid;
                // The input row is read through the operand's pointers, and the output row starts
                // at the pointer completed above.
                final int idx_beg = i32[ptr_base_sub+cursize]; 
                final int cnt    = i32[ptr_base_sub+cursize+1]-idx_beg;
                for (int i = 0; i < cnt; ++i)
                  i64_1[nidxs_base1 + i32_1[ptr_base0+offset]+i] = i64[nidxs_base[K]+idx_beg+i];
                for (int i = 0; i < cnt; ++i)
                  f64_1[cof_base1 + i32_1[ptr_base0+offset]+i] = f64[cof_base[K]+idx_beg+i];
              }
          ofs += L[K];
        }
      }
      else
      {
        ///> compute total block size
        int blocksize = 1;
        for (k = 0; k < dim; ++k) blocksize *= i32[shape_base0+k];
        blocksize *= d;
        for (int d2 = dim+1,up=nd0; d2 < up; ++d2) blocksize *= i32[shape_base0+d2];
        boolean ptrb_ = noutelm < blocksize;
        pushed.alloc_expr(nd_,noutelm,noutnz,ptrb_);

        int ptr_base_1   = pushed.ptr_base;
        int nidxs_base_1 = pushed.nidxs_base;
        // For a dense result, the linear indices are written to scratch space on pushed, which is
        // popped again before returning.
        int sp_base_1    = ptrb_ ? pushed.sp_base : pushed.alloci64(noutelm);
        int cof_base_1   = pushed.cof_base;
        int bfix_base_1  = pushed.bfix_base;
        int shape_base_1 = pushed.shape_base;

        for (int d2 = 0,up=nd0; d2 < up; ++d2) pushed.i32[shape_base_1+d2] = i32[shape_base0+d2];
        pushed.i32[shape_base_1+dim] = d;

        ///> pushedtmp

        final int piA   = xs.alloci32(noutelm + 1); // hid pointer
        final int pi0Ab = xs.alloci64(noutnz); // nzindices
        final int pi1Ab = xs.alloci64(noutelm); // plain indices
        final int dA  = xs.allocf64(noutnz);
        final int dBfx = xs.allocf64(noutelm);

        final int[]    i32_1 = pushed.i32;
        final long[]   i64_1 = pushed.i64;
        final double[] f64_1 = pushed.f64;

        final int[]    i32a = xs.i32;
        final long[]   i64a = xs.i64;
        final double[] f64a = xs.f64;
      
        // Concatenates all operands' nonzeros and constants in operand order; noutnz and noutelm
        // are recounted to the same totals.
        for (k = 0,noutnz=0,noutelm=0; k < numexpr; ++k)
        {
          Tools.arraycopy(i64,nidxs_base[k],i64a,pi0Ab+noutnz,nnz[k]);
          Tools.arraycopy(f64,cof_base[k],f64a,dA+noutnz,nnz[k]);
          Tools.arraycopy(f64,bfix_base[k],f64a,dBfx+noutelm,nelem[k]);

          noutnz += nnz[k];
          noutelm += nelem[k];
        }

        //--- build pushedtmp

        {
          int curpos = 0;
          int curnz = 0;
          int curIdx = 0; /* current element idx 0..noutelm-1*/
          i32a[piA] = 0;            // hid head pointer
            
          // For each element, computes its output linear index and its row end pointer, shifted by
          // curnz, the number of nonzeros of earlier operands.
          for (int K = 0,up=numexpr; K < up; ++K)
          {
            final int rowspan = L[K]*mid; // consecutive rows with full rows
            if (hassp[K]) // copy plain idxs
            {
              int cursize = nelem[K];
              for (int m = 0; m < cursize; ++m)
              {
                // Splits the operand index into leading slice, position along dim and trailing
                // offset. Example: with mid=2, L[K]=3, terms[K]=3 and d=8, index 13 gives i_=2,
                // j_=0 and k_=1, so the output index is 1+2*(0+3+16)=39.
                long i_ = i64[sp_base[K]+m]/rowspan;
                long j_ = (i64[sp_base[K]+m]/mid) % L[K];
                long k_ = i64[sp_base[K]+m] % mid;
                i64a[pi1Ab+curIdx] = k_ + mid*(j_ + terms[K] + i_*d);
                i32a[piA+curIdx+1] = curnz+i32[ptr_base[K]+1+m];
                ++curIdx;
              }
            }
            else
              //> write sorted list
              for (int t = 0,cur=0; t < slicesize; ++t)
                for (k = 0; k < L[K]; ++k)
                  for (int m = 0; m < mid; ++m, ++curIdx)
                  {
                    // Dense operands are walked in row-major order and use the same formula as the
                    // sparse case, with t, k and m.
                    i64a[pi1Ab+curIdx] = m + mid*(k + terms[K] + t*d);
                    i32a[piA+curIdx+1] = curnz+i32[ptr_base[K]+cur+1];
                    cur++;
                  }
            curnz += nnz[K];
          }
        }

        //> do sort
        if (dim > 0)
        {
          // The largest extent of any result axis sizes the bucket count array.
          int dimsize = 0;
          for (int m = 0,up=nd_; m < up; ++m)
          {
            if (dimsize < i32_1[shape_base_1+m])
              dimsize = i32_1[shape_base_1+m];
          }
            
          // Row-major strides of the result, used to extract one axis coordinate from a linear
          // index.
          long[] dstrides = new long[nd_];
          dstrides[nd_-1] = 1;
          for (k = 1; k < nd_; ++k)
            dstrides[nd_-k-1] = dstrides[nd_-k]*i32_1[shape_base_1+nd_-k];

          // With dim above zero the operands' indices interleave, so the concatenated order is not
          // ascending. An LSD radix sort builds a permutation of the elements into ip1.
          int ip1 = xs.alloci32(noutelm);  // work pri index permutation
          int ip2 = xs.alloci32(noutelm);  // work pri index permutation
          int cnt  = xs.alloci32(dimsize+1); // bucket counts


          // The arrays are re-read after the allocations so that the reads use the arrays xs holds
          // now.
          final int[]    i32b  = xs.i32;
          final long[]   i64b  = xs.i64;
          final double[] f64b  = xs.f64;

          for (int m = 0; m < noutelm; ++m)
            i32b[ip1+m] = m;

          for (int m = 0,up=nd_,t; m < up; ++m)
          {
            // Each pass is a stable counting sort on one axis coordinate, from the last axis to
            // the first, so after all passes ip1 orders the elements by full linear index.
            int d2 = i32_1[shape_base_1+nd_-m-1]; // current size
            for (k = 0; k < d2+1; ++k) i32b[cnt+k] = 0;
            for (k = 0; k < noutelm; ++k)
              i32b[cnt+(int)(i64b[pi1Ab+i32b[ip1+k]]/dstrides[nd_-m-1]%d2)+1] += 1;
            for (k = 0; k < d2; ++k) i32b[cnt+k+1] += i32b[cnt+k];
            for (k = 0; k < noutelm; ++k)
            {
              final int j_ = i32b[ip1+k];
              final long s = i64b[pi1Ab+j_]/dstrides[nd_-m-1]%d2;
              i32b[ip2+i32b[(int)(cnt+s)]] = j_;
              i32b[(int)(cnt+s)] += 1;
            }

            // The output permutation of this pass becomes the input of the next.
            t = ip1; ip1 = ip2; ip2 = t;
          }

          // Gathers the rows in sorted order, rebuilding the row pointers and copying each row's
          // constant, index and nonzeros.
          i32_1[ptr_base_1] = 0;
          for (k = 0,am=0; k < noutelm; ++k)
          {
            int jj  = i32b[ip1+k]; // ptr to hid row
            int beg = i32b[piA+jj];
            int end = i32b[piA+jj+1];
            i32_1[ptr_base_1+k+1] = i32_1[ptr_base_1+k]+(end-beg);
            f64_1[bfix_base_1+k]  = f64b[dBfx+jj];
            i64_1[sp_base_1+k]    = i64b[pi1Ab+jj];
            
            for (int t = beg; t < end; ++t)
            {
              i64_1[nidxs_base_1+am] = i64b[pi0Ab+t];
              f64_1[cof_base_1+am]   = f64b[dA+t];
              ++am;
            }
          }
        }
        else
        {
          // With dim 0 every index of operand K exceeds those of earlier operands, so the
          // concatenation is already sorted and is copied in place.
          i32_1[ptr_base_1] = 0;
          for (k = 0; k < noutelm; ++k)
          {
            int beg = i32a[piA+k];
            int end = i32a[piA+k+1];
            i32_1[ptr_base_1+k+1] = i32_1[ptr_base_1+k]+(end-beg);
            
            f64_1[bfix_base_1+k] = f64a[dBfx+k];
            i64_1[sp_base_1+k]   = i64a[pi1Ab+k];
            
            for (int j = beg,K=0; j < end; ++j,++K)
            {
              i64_1[nidxs_base_1+i32_1[ptr_base_1+k]+K] = i64a[pi0Ab+j];
              f64_1[cof_base_1  +i32_1[ptr_base_1+k]+K] = f64a[dA+j];
            }
          }
        }
        // Releases the scratch index space taken from pushed for a dense result.
        if (!ptrb_)
          pushed.popi64(noutelm);
        // Drops all temporaries allocated in xs during this call.
        xs.clear();
      }
    }
  }

  /**
   * Derives the stacked shape; all operands must have equal rank and equal extents on every axis
   * except dim.
   */
  private static int[] getshape(Expression[] es, int dim)
  {
    if (es.length == 0)
      throw new LengthError("Cannot stack empty list");

    // A single operand keeps its own shape.
    if ( es.length == 1 )
      return es[0].getShape();
    else
    {
      int[][] shapes = new int[es.length][];

      int idx = 0;
      for (Expression e : es)
      { shapes[idx] = e.getShape(); ++idx; }

      int[] shape0 = shapes[0];
      int ndims    = shape0.length;

      for (int k = 1,K=shapes.length; k < K; ++k)
      {
        if (ndims != shapes[k].length)
          throw new DimensionError("Mismatching expression dimensions");

        /// check shape
        for (int d = 0; d < dim; ++d)
          if (shape0[d] != shapes[k][d])
            throw new DimensionError("mismatching expression dimensions");
        for (int d = dim+1; d < ndims; ++d)
          if (shape0[d] != shapes[k][d])
            throw new DimensionError("mismatching expression dimensions");
      }

      // dim equal to the rank appends an axis whose length is the operand count.
      if (dim == ndims)
      {
        int[] newshape = new int[ndims+1];
        for (int d = 0; d < ndims; ++d)
          newshape[d] = shape0[d];
        newshape[ndims] = shapes.length;
        return newshape;
      }
      else
      {
        // Otherwise the extents along dim are summed into the first operand's shape array, which
        // is modified and returned.
        for (int k = 1,K=shapes.length; k < K; ++k)
          shape0[dim] += shapes[k][dim];
        return shape0;
      }
    }
  }

  @Override
  public String toString()
  {
    // Produces text such as "ExprStack(dim=1,[a,b])", using each operand's own toString.
    privelix.fusion.Utils.StringBuffer var = 
      new privelix.fusion.Utils.StringBuffer()
      .a("ExprStack(dim=").a(this.dim)
      .a(",[").a(this.exprs[0].toString());

    for (int i = 1,up=this.exprs.length; i < up; ++i)
      var.a(",").a(this.exprs[i].toString());

    var.a("])");
    return var.toString();
  }

}

//============================================================================
///< END OF FILE
