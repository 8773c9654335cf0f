/*
 * Builds the symmetrized expression (E + E')/2, where E' is the operand with the two chosen axes
 * swapped. Entries whose index is the same on both axes are copied unchanged. Every other entry
 * gets half of its own terms and half of its mirror's. The constructors order the axes so dim0 <
 * dim1, and the three-argument one also checks them against the operand shape. eval evaluates the
 * operand onto wrk, pops its layout and splits the shape into five blocks around the two axes. It
 * then either merges a sorted sparse operand with its swapped copy or walks a dense operand
 * element by element, pushing the result onto out in the layout it popped.
 */
package privelix.fusion;

public class ExprSymmetrize extends BaseExpression {
  private int    dim0, dim1;
  private Expression expr;

  public
  ExprSymmetrize(int dim0, int dim1, Expression expr, int tag) {
    super(expr.getShape());
    this.expr = expr;
    if (dim0 < dim1) {
      this.dim0 = dim0;
      this.dim1 = dim1;
    }
    else {
      this.dim0 = dim1;
      this.dim1 = dim0;
    }
  }

  /**
   * Validates after the delegating constructor has ordered the axes: both must be in range,
   * distinct and of equal extent, otherwise DimensionError. Checking dim1 against the rank covers
   * dim0 too, since dim0 < dim1.
   */
  public ExprSymmetrize(int dim0, int dim1, Expression expr) {
    this(dim0,dim1,expr,1);
    int[] shape = expr.getShape();
    if ( this.dim0 < 0 || 
         this.dim0 == this.dim1 ||
         this.dim1 >= shape.length ||
         shape[this.dim0] != shape[this.dim1] )
      throw new DimensionError("Invalid dimension definitions");
  }


  @Override
  public void eval(WorkStack out, final WorkStack wrk,final WorkStack tmp) {
    // The operand is evaluated onto wrk, with out passed as its scratch stack.
    expr.eval(wrk,out,tmp);

    // nd is the rank on top of wrk and the shape entries follow it, so offset nd+1 holds the
    // operand's element count, which sizes the scratch buffers.
    final int nd = wrk.peeki32();
    wrk.peeki32(nd+3);

    final int nelem = wrk.peeki32(nd+1);
    // maxdim bounds every extent used as a radix in the sparse sort, so cnd's maxdim+1 counters
    // suffice.
    int maxdim = 0;
    for (int i = 0; i < nd; ++i)
      if (wrk.peeki32(i+1) > maxdim) { maxdim = wrk.peeki32(i+1); }

    final int permbuf0,permbuf1,cnd;

    permbuf0 = wrk.alloci32(nelem);
    permbuf1 = wrk.alloci32(nelem);
    cnd      = wrk.alloci32(maxdim+1);
    final int subval = wrk.alloci64(nelem);

    // The four buffers are popped at once, yet their offsets are still used below to read and
    // write those slots.
    wrk.popi32(2*nelem+maxdim+1);
    wrk.popi64(nelem);

    final int shape_base, shape_nd;
    
    // Pops the operand in reverse push order: rank, shape, element count, term count, sparse flag,
    // then the pointer, index, term and constant arrays.
    shape_nd      = wrk.popi32();
    shape_base    = wrk.popi32(shape_nd);
        
    int nnz       = wrk.popi32();
    int nidxs     = wrk.popi32();
    int hassp     = wrk.popi32();
    int ptr_base  = wrk.popi32(nnz+1); 
    // Linear indexes exist only when hassp is nonzero; otherwise e2l_base stays -1 and only the
    // dense branch runs.
    int e2l_base  = hassp==0 ? -1 : wrk.popi64(nnz);
    int csubj1    = wrk.popi64(nidxs);
    int bfix      = wrk.popf64(nnz);
    int cof       = wrk.popf64(nidxs);

    int edim0, edim1, edim2,edim3,edim4;
    long esize0,esize1,esize2,esize3,esize4;
    long eskp2l0,eskp2l1,eskp2l2,eskp2l3,eskp2l4;

    // Collapses the shape into five blocks: edim0 for the axes before dim0, edim1 and edim3 for
    // the two swapped axes, edim2 for those between them and edim4 for those after; an empty block
    // stays 1.
    edim0=edim1=edim2=edim3=edim4 = 1;
    {
      final int[]   i32 = wrk.i32;

      for (int i = 0; i < this.dim0; ++i)
        edim0 *= i32[shape_base+i];
      edim1     = i32[shape_base+this.dim0];
      for (int i = this.dim0+1; i < this.dim1; ++i)
        edim2 *= i32[shape_base+i];
      edim3    = i32[shape_base+this.dim1];
      for (int i = this.dim1+1; i < shape_nd; ++i)
        edim4 *= i32[shape_base+i];
    }
    
    // Row-major strides of the five blocks. Example: shape (2,3,4,3,5) with axes 1 and 3 gives
    // extents 2,3,4,3,5 and strides 180,60,15,5,1 for blocks 0 to 4.
    eskp2l4 = esize4 = 1;
    eskp2l3 = esize3 = esize4*edim4;
    eskp2l2 = esize2 = esize3*edim3;
    eskp2l1 = esize1 = esize2*edim2;
    eskp2l0 = esize0 = esize1*edim1;

    long[] i64 = wrk.i64;
    int[]  i32 = wrk.i32;
    double[] f64 = wrk.f64;

    if (hassp != 0) {
      /* Start with the identity permutation */
      for (int i = 0; i < nnz; ++i)
        i32[permbuf0+i] = i;

      int perm   = permbuf0;
      int iperm  = permbuf1;
      // Least-significant-first radix sort on the swapped index, whose digits from most to least
      // significant are blocks 0, 3, 2, 1, 4. Passes run over blocks 1, 2, 3 and 0. Block 4 needs
      // no pass: each pass is stable, and the merge below requires the operand's indexes to be
      // ascending already. Extents of 1 are skipped because they cannot reorder anything.
      for (int zi = 0; zi < 4; ++zi) {
        final long[] szs = new long[]{eskp2l1,eskp2l2,eskp2l3,eskp2l0};
        final int[]  dms = new int[]{edim1,edim2,edim3,edim0};
        final long      eskel    = szs[zi];
        final int       edi      = dms[zi];
        if (edi > 1) {
          /*
            Scatter targets according to one dimension
          */
          for (int i = 0; i < (edi+1); ++i)
            i32[cnd+i] = 0;
          // Counts each digit value into cnd[1..edi]; the prefix sums then turn cnd[v] into the
          // first output slot for digit v.
          for (int i = 0; i < nnz; ++i)
            i32[(int)(cnd+1+i64[e2l_base+i32[perm+i]]/eskel%edi)]++;
          for (int i = 0; i < edi; ++i)
            i32[cnd+i+1] += i32[cnd+i];

          // Visiting elements in the current order and bumping cnd[slice] after each write keeps
          // equal digits in their prior order.
          for (int i = 0; i < nnz; ++i) {
            int j = i32[perm+i];
            long slice = i64[e2l_base+j]/eskel%edi;
            i32[iperm+i32[(int)(cnd+slice)]] = j;
            i32[(int)(cnd+slice)]++;
          }
          
          // After the swap, perm names the latest order; a skipped pass leaves it unchanged.
          int swap = perm;
          perm = iperm;
          iperm = swap;
        }
      }

      /*
        Now perm contains a stable sorting of indexes according to target
        linear index.
      */

      /* Linear index of each element with dim0 and dim1 swapped */
      for (int i = 0; i < nnz ; ++i) {
        // Puts block 1's digit at block 3's stride and block 3's digit at block 1's, which works
        // because edim1 equals edim3. In the example above, index 70 (digits 0,1,0,2,0) maps to
        // 125 (digits 0,2,0,1,0).
        i64[subval+i] = i64[e2l_base+i]/eskp2l0%edim0*eskp2l0 + i64[e2l_base+i]/eskp2l1%edim1*eskp2l3 + i64[e2l_base+i]/eskp2l2%edim2*eskp2l2 + i64[e2l_base+i]/eskp2l3%edim3*eskp2l1 + i64[e2l_base+i]/eskp2l4%edim4*eskp2l4;
      }

      /* Count number of pointers/semi-triples to write */
      int calc_nidxs = 0, calc_nnz = 0;
      // Merges two ascending sequences: j walks elements by linear index, and i walks them by
      // swapped index through perm. An index found on one side only gives one entry. A match pairs
      // element j with its mirror src, unless src's index equals its own swapped index, which
      // marks a diagonal entry. This pass only counts entries and terms so that out can be sized.
      int j = 0, i = 0;
      for (; j < nnz && i < nnz; ) {
        final int src = i32[perm+i];
        if (i64[e2l_base+j] < i64[subval+src]) {
          calc_nidxs += i32[ptr_base+j+1] - i32[ptr_base+j];
          ++calc_nnz;
          ++j;
        }
        else if (i64[e2l_base + j] > i64[subval+src]) {
          calc_nidxs += i32[ptr_base+src+1] - i32[ptr_base+src];
          ++calc_nnz;
          ++i;
        }
        else if (i64[e2l_base+j] != i64[e2l_base + src]) {
          calc_nidxs += i32[ptr_base+j+1] - i32[ptr_base+j]
            + i32[ptr_base+src+1] - i32[ptr_base+src];
          ++calc_nnz;
          ++j; ++i;
        }
        else {
          calc_nidxs += i32[ptr_base+j+1] - i32[ptr_base+j];
          ++calc_nnz;
          ++j; ++i;
        }
      }
      // Leftovers of either sequence each form a one-sided entry.
      for (; j < nnz; ++j) {
        calc_nidxs += i32[ptr_base+j+1] - i32[ptr_base+j];
        ++calc_nnz;
      }
      for (; i < nnz; ++i) {
        int src = i32[perm+i];
        calc_nidxs += i32[ptr_base+src+1] - i32[ptr_base+src];
        ++calc_nnz;
      }
    
      /* Write expression to output */
      final int out_ptr_base, out_nidxs_base, out_cof_base, out_bfix_base, out_e2l_base;
      // Pushes the result in the mirror order of the pops above, with the sparse flag set to 1.
      out_ptr_base     = out.alloci32(calc_nnz+1);
      out.pushi32(1);
      out.pushi32(calc_nidxs);
      out.pushi32(calc_nnz);
      for (int k = 0; k < shape_nd; ++k)
        out.pushi32(i32[shape_base+k]);
      out.pushi32(shape_nd);
      out_nidxs_base   = out.alloci64(calc_nidxs);
      out_e2l_base     = out.alloci64(calc_nnz);
      out_cof_base     = out.allocf64(calc_nidxs);
      out_bfix_base    = out.allocf64(calc_nnz);

      {
        final int[] out_i32 = out.i32;
        final long[] out_i64 = out.i64;
        final double[] out_f64 = out.f64;
        
        int out_ptrb = 0;
        int out_nidxsb = 0;
        out_i32[out_ptr_base] = out_ptrb; 
        out_i32[out_ptr_base] = 0;
        
        j = 0;
        i = 0;
        // Repeats the counting merge branch for branch, now writing terms, constant, output index
        // and pointer for each entry, so out_ptrb ends at calc_nnz and out_nidxsb at calc_nidxs.
        for (; j < nnz && i < nnz; ) {
          final int src = i32[perm+i];
          if (i64[e2l_base+j] < i64[subval+src]) { 
            for ( int k = i32[ptr_base+j]; k < i32[ptr_base+j+1]; ++k, ++out_nidxsb) {
              out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
              out_f64[out_cof_base+out_nidxsb]   = 0.5*f64[cof+k];
            }
            out_f64[out_bfix_base+out_ptrb]   = 0.5*f64[bfix+j];
            out_i64[out_e2l_base+out_ptrb]    = i64[e2l_base+j];
            out_i32[out_ptr_base+out_ptrb+1]  = out_nidxsb;
            ++out_ptrb; ++j;
          }
          else if (i64[e2l_base+j] > i64[subval+src]) {
            for (int k = i32[ptr_base+src]; k < i32[ptr_base+src+1]; ++k, ++out_nidxsb) {
              out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
              out_f64[out_cof_base+out_nidxsb] = 0.5 * f64[cof+k];
            }
            out_f64[out_bfix_base+out_ptrb]   = 0.5*f64[bfix+src];
            out_i64[out_e2l_base+out_ptrb]    = i64[subval+src];
            out_i32[out_ptr_base+out_ptrb+1]  = out_nidxsb;
            ++out_ptrb; ++i;
          }
          else if (i64[e2l_base+j] != i64[e2l_base+src]) {
            for ( int k = i32[ptr_base+j]; k < i32[ptr_base+j+1]; ++k, ++out_nidxsb ) {
              out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
              out_f64[out_cof_base+out_nidxsb]   = 0.5*f64[cof+k];
            }
            for ( int k = i32[ptr_base+src]; k < i32[ptr_base+src+1]; ++k, ++out_nidxsb ) {
              out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
              out_f64[out_cof_base+out_nidxsb] =   0.5*f64[cof+k];
            }
            out_f64[out_bfix_base+out_ptrb]   = 0.5*(f64[bfix+j]+f64[bfix+src]);
            out_i64[out_e2l_base+out_ptrb]    = i64[e2l_base+j]; 
            out_i32[out_ptr_base+out_ptrb+1]  = out_nidxsb;
            ++out_ptrb; ++j; ++i;
          }
          else {
            // Diagonal entry, copied at full weight.
            for ( int k = i32[ptr_base+j]; k < i32[ptr_base+j+1]; ++k,++out_nidxsb) {
              out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
              out_f64[out_cof_base+out_nidxsb] = f64[cof+k];
            }
            out_f64[out_bfix_base+out_ptrb] = f64[bfix+j];
            out_i64[out_e2l_base+out_ptrb]   = i64[e2l_base+j]; 
            out_i32[out_ptr_base+out_ptrb+1] = out_nidxsb;
            ++out_ptrb; ++j; ++i;
          }
        }
        for (; j < nnz; ++j, ++out_ptrb) {
          for (int k=i32[ptr_base+j]; k < i32[ptr_base+j+1]; ++k, ++out_nidxsb){
            out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
            out_f64[out_cof_base+out_nidxsb]   = 0.5*f64[cof+k];
          }
          out_f64[out_bfix_base+out_ptrb]  =  0.5*f64[bfix+j];
          out_i64[out_e2l_base+out_ptrb]  = i64[e2l_base+j];
          out_i32[out_ptr_base+out_ptrb+1] = out_nidxsb;
        }
        for (; i<nnz; ++i,++out_ptrb) {
          final int src = i32[perm+i];
          for ( int k=i32[ptr_base+src]; k<i32[ptr_base+src+1]; ++k,++out_nidxsb) {
            out_i64[out_nidxs_base+out_nidxsb] = i64[csubj1+k];
            out_f64[out_cof_base+out_nidxsb]   = 0.5*f64[cof+k];
          }
          out_f64[out_bfix_base+out_ptrb] = 0.5*f64[bfix+src];
          out_i64[out_e2l_base+out_ptrb]   = i64[subval+src];
          out_i32[out_ptr_base+out_ptrb+1] = out_nidxsb;
        }
      }
    }
    else {
      // Dense: every element is output, so the entry count stays nnz. Each off-diagonal entry
      // holds its own terms plus its mirror's, so the terms total 2*nidxs minus one copy of each
      // diagonal element's terms.
      int pidxs_base = nnz;
      int cpidxs = 2*nidxs;

      // count number of index entries in symmetrized expression
      for (int ci = 0; ci < edim0; ++ci)
        for (int ri = 0; ri < edim2; ++ri) {
          for(int rk = 0; rk < edim4; ++rk) {
            for (int rci = 0; rci < edim1; ++rci) {
              // Linear index of a diagonal element, with the same index rci on both swapped axes.
              final long el = 
                ci*eskp2l0   +
                rci*eskp2l1  +
                ri*eskp2l2   +
                rci*eskp2l3  +
                rk*eskp2l4;
              cpidxs -= i32[(int)(ptr_base+el+1)]-i32[(int)(ptr_base+el)];
            }
          }
        }
        
      /* Write expression to output */
      final int out_ptr_base, out_nidxs_base, out_cof_base, out_bfix_base;

      out_ptr_base    = out.alloci32(pidxs_base+1);
      out.pushi32(0);
      out.pushi32(cpidxs);
      out.pushi32(pidxs_base);
      for (int i = 0; i < shape_nd; ++i)
        out.pushi32(i32[shape_base+i]);
      out.pushi32(shape_nd);
      out_nidxs_base  = out.alloci64(cpidxs);
      out_cof_base    = out.allocf64(cpidxs);
      out_bfix_base   = out.allocf64(pidxs_base);

      final int[] out_i32 = out.i32;
      final double[] out_f64 = out.f64;
      final long[] out_i64 = out.i64;
      
      int out_pidxs = 0;
      int out_nclbs = 0;

      out_i32[out_ptr_base] = 0;
      int i = 0;
      // Walks elements in row-major order with i as the linear index; rci and cci are the indexes
      // on dim0 and dim1.
      for (int ci = 0; ci < edim0; ++ci)
        for (int rci = 0; rci < edim1; ++rci)
          for (int ri = 0; ri < edim2; ++ri)
            for (int cci = 0; cci < edim3; ++cci) {
              for(int rk = 0; rk < edim4; ++rk, ++i) {
                if ( rci == cci ) {
                  for (int k = i32[ptr_base+i]; k < i32[ptr_base+i+1]; ++k,++out_pidxs) {
                    out_i64[out_nidxs_base+out_pidxs] = i64[csubj1+k];
                    out_f64[out_cof_base+out_pidxs] = f64[cof+k];
                  }
                  out_f64[out_bfix_base+out_nclbs]    = f64[bfix+i];
                  out_i32[out_ptr_base+out_nclbs+1]    = out_pidxs;
                }
                else {
                  // Linear index of the mirror, with rci and cci exchanged; rk needs no factor
                  // because the block-4 stride is 1. Example: shape (2,2) with axes 0 and 1 has
                  // strides 4,2,2,1,1, so element (0,1) at i=1 maps to el=2, which is element
                  // (1,0).
                  final long el = 
                    ci*eskp2l0   +
                    cci*eskp2l1  +
                    ri*eskp2l2   +
                    rci*eskp2l3  +
                    rk;
                  for ( int k = i32[ptr_base+i]; k < i32[ptr_base+i+1]; ++k,++out_pidxs) {
                    out_i64[out_nidxs_base+out_pidxs] = i64[csubj1+k];
                    out_f64[out_cof_base+out_pidxs] = 0.5 * f64[cof+k];
                  }
                  for (int k = i32[(int)(ptr_base+el)]; k < i32[(int)(ptr_base+el+1)]; ++k,++out_pidxs) {
                    out_i64[out_nidxs_base+out_pidxs] = i64[csubj1+k];
                    out_f64[out_cof_base+out_pidxs] = 0.5 * f64[cof+k];
                  }
                  out_f64[out_bfix_base+out_nclbs]  = 0.5*(f64[bfix+i]+f64[(int)(bfix+el)]);
                  out_i32[out_ptr_base+out_nclbs+1] = out_pidxs;
                }
                ++out_nclbs;
              }
            }
    }
  }
  
};
