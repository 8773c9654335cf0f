/*
 * Computes C = A·M, where A is a 2-D expression and M is a constant matrix given as coordinate
 * triplets, and pushes C as a new expression on the work stacks. The public constructor runs
 * validate before anything else, so the shapes and M's row-major ordering are checked before any
 * field is set. eval evaluates A onto ws, builds row and column indexes in the scratch stack is,
 * and writes C onto validator. It picks one of four paths, by whether M stores fewer entries than
 * its full size and whether A is stored sparsely.
 */
package privelix.fusion;

/** 
  A linear operator given as
  
  XM, 
  
  where X is an n-by-m matrix expression and M is a constant m-by-k
  matrix. The result is an n-by-k matrix expression.
*/
public class ExprMulRight extends BaseExpression {
  /**
   * The operand A; its row count becomes C's row count.
   */
  private Expression expr;

  /**
   * Nonzeros of M as parallel arrays: mval[k] is M(msubi[k], msubj[k]), in strict row-major order
   * when validated.
   */
  private double []  mval;
  private int []     msubj;
  private int []     msubi;
  /**
   * M is mdim0-by-mdim1; mdim0 must equal A's column count, and mdim1 becomes C's column count.
   */
  private int        mdim1, mdim0;

  /**
   * Stores the arguments without checks; the last int is ignored and only lets the public
   * constructor run validate first.
   */
  protected ExprMulRight(int mdim0,int mdim1,
                         int [] msubi,int [] msubj, double [] mval,
                         Expression expr, int valid) { 
    super(computeshape(mdim1,expr.getShape())); 
    this.mdim0 = mdim0; this.mdim1 = mdim1;
    this.msubi = msubi; this.msubj = msubj; this.mval = mval;
    this.expr = expr; 
  }

  public ExprMulRight(int mdim0,int mdim1,
                      int [] msubi,int[] msubj, double [] mval,
                      Expression expr) {
    // validate is evaluated as an argument, so it throws before the shape is computed or any field
    // is set.
    this(mdim0,mdim1,msubi,msubj,mval,expr,validate(mdim0,mdim1,msubi,msubj,mval,expr));
  }

  /**
   * Evaluates A with the first two stacks swapped, so A lands on ws while C is built on validator.
   * peek_expr then reads A's header to choose a path. Each element of C stores a constant (bfix)
   * and a run of variable indexes and coefficients (nidxs, cof) bounded by ptr; when C is sparse
   * it also stores its row-major position in sp.
   */
  @Override
  public void eval(WorkStack validator, WorkStack ws, WorkStack is) {
    // C = A*M
    expr.eval(ws,validator,is);
    ws.peek_expr();

    boolean hassp = ws.hassp;
   
    // M counts as sparse when it stores fewer entries than mdim0*mdim1; the long cast keeps the
    // product from overflowing int.
    boolean oksp = mval.length < mdim0 * (long)this.mdim1; 
    int     nrow = ws.i32[ws.shape_base];

    if ( oksp)    {
      /*
        M is sparse: build a column-wise (CSC) index of its nonzeros.
        colptr[j] .. colptr[j+1]-1 are the positions in mijptr of the
        nonzeros in column j, and mijptr holds the matching indexes
        into msubi, msubj and mval.
      */
      
      int fp_colptr = is.alloci32(this.mdim1+1);
      int fp_mijptr = is.alloci32(mval.length);
      int fp_rowptr = is.alloci32(nrow+1);
      
      // colptr, mijptr and rowptr all live in the same is.i32 array at different offsets.
      int [] mijptr = is.i32;
      
      for(int i = 0; i < this.mdim1 + 1; ++i) mijptr[fp_colptr+i] = 0;
      final int mijsubjlen = mval.length;
      // Counts the nonzeros of each column into colptr[j+1]; the prefix sum below turns these
      // counts into column starts.
      for(int k = 0; k < mijsubjlen ; ++k) mijptr[fp_colptr+msubj[k] + 1]+=1;
      
      for (int j = 0; j < this.mdim1; ++j) 
        mijptr[fp_colptr+j+1] += mijptr[fp_colptr+j]; 
      
      // Scatters each k into its column's slot and advances colptr[j]. Because M is sorted
      // row-major, each column's entries come out in increasing row order, which the merges below
      // rely on.
      for(int k = 0; k < mijsubjlen; ++k) { 
        mijptr[fp_mijptr+mijptr[fp_colptr+msubj[k]]] = k;
        mijptr[fp_colptr+msubj[k]]+= 1;
      }
      // After the scatter, colptr[j] holds the end of column j, so shifting right by one and
      // zeroing colptr[0] restores the starts. Example: msubj = {0,2,0} gives counts [0,2,0,1],
      // starts [0,2,2,3], ends [2,2,3,3], and after the shift [0,2,2,3] again.
      for (int j = 0; j < this.mdim1; ++j)
        mijptr[fp_colptr+this.mdim1-j] = mijptr[fp_colptr+this.mdim1-j-1]; 
      
      mijptr[fp_colptr+0] = 0;

      for(int i = 0; i < (nrow+1); ++i) mijptr[fp_rowptr+i] = 0;
     
      // A is popped, but its data is still read in place from ws through the bases fetched below,
      // while C is written to validator.
      ws.pop_expr();

      // These alias the same ws arrays; each field is reached through its own base offset.
      final long   [] a_sp   = ws.i64;
      final int    [] a_ptr  = ws.i32;
      final double [] a_bfix = ws.f64;
      final long   [] a_ij   = ws.i64;
      final double [] a_cof  = ws.f64;

      if(ws.nd != 2) throw new DimensionError("Invalid operator shape for multiplication");     
      final int nrowA = ws.i32[ws.shape_base];
      final int ncolA = ws.i32[ws.shape_base+1];
      final int nelem = ws.nelem;
      final int ptr   = ws.ptr_base;
      final int sp    = ws.sp_base;
      final int nidxs = ws.nidxs_base; 
      final int bfix  = ws.bfix_base;
      final int cof   = ws.cof_base;

      final boolean issp = hassp;
      final int nrowC = nrowA;
      final int ncolC = this.mdim1;
      
      {
        if (issp) {
          // row pointers of A
          for (int k = 0; k < nelem; ++k) {
            // A's sp holds row-major positions, so dividing by ncolA gives the row. rowptr then
            // bounds each row's elements, which assumes A's elements are ordered by position.
            final int r  = (int)(a_sp[sp+k] / ncolA);
            mijptr[fp_rowptr+r+1] += 1;
          }
          for (int j = 0; j < nrowA; ++j)
            mijptr[j+fp_rowptr+1] += mijptr[j+fp_rowptr]; 

          // first pass: count result elements and nonzeros
          int mr = 0;
          // First pass, which sizes C. For each (i,j) it merges row i of A with column j of M on
          // the shared index c. Each match A(i,c)·M(c,j) adds A(i,c)'s term count to mnnz.
          // Example: row columns {1,3} and column rows {0,3}: 1>0 advances t, 1<3 advances k, 3=3
          // is one match.
          long mnnz = 0;
          for (int i = 0; i < nrowC; ++i) {
            for (int j = 0; j < ncolC; ++j) {
              boolean isnz = false;
              
              // merge row i of A with column j of M
              int k = mijptr[fp_rowptr+i];
              int t = mijptr[fp_colptr+j];
              while (k < mijptr[fp_rowptr+i+1] && t < mijptr[fp_colptr+j+1]) {
                final int tt = mijptr[fp_mijptr+t];
                if (a_sp[sp+k]%ncolA < msubi[tt])
                  ++k;
                else if (a_sp[sp+k]%ncolA > msubi[tt])
                  ++t;
                else {
                  final int nnzk = a_ptr[ptr+k+1]-a_ptr[ptr+k];
                  mnnz += nnzk;
                  ++k;
                  ++t;
                  isnz = true; 
                }
              }
              mr += isnz ? 1 : 0; 
            }
          }
          
          // C is stored sparsely only when some (i,j) had no match.
          final boolean okcsp = mr < nrowC*ncolC;
          validator.alloc_expr(2, mr, (int)mnnz,  okcsp);

          int p_ptr         = validator.ptr_base;
          int p_nidxs       = validator.nidxs_base;
          // For a dense C, sp goes to a scratch i64 block so the fill loop can write sp
          // unconditionally; the block is popped at the end.
          int p_sp          = okcsp ? validator.sp_base : validator.alloci64(mr);
          int p_cof         = validator.cof_base;
          int p_bfix        = validator.bfix_base;
          int p_shape       = validator.shape_base;

          final int    [] c_ptr       = validator.i32;
          final long   [] c_nidxs     = validator.i64;
          final long   [] c_sp        = validator.i64;
          final double [] c_cof       = validator.f64;
          final double [] c_bfix      = validator.f64;
          final int    [] c_shape     = validator.i32;

          int ip = 0;
          int idxp = 0;

          c_shape[p_shape] =  nrowC;
          c_shape[p_shape+1] = ncolC;
          
          c_ptr[p_ptr] = 0;
          // Second pass, which repeats the same merge in the same order and so writes exactly mr
          // elements and mnnz terms. A's constants times M add up into d, and A's terms are copied
          // with their coefficients scaled by M.
          for (int i = 0; i < nrowC; ++i) {
            for (int j = 0; j < ncolC; ++j) {

              int r = 0; 
              double d = 0;
              boolean isnz = false;
              
              int k = mijptr[fp_rowptr+i];
              int t = mijptr[fp_colptr+j];
              while (k < mijptr[fp_rowptr+i+1] && t < mijptr[fp_colptr+j+1]) {
                final int tt = mijptr[fp_mijptr+t];
                if (a_sp[sp+k]%ncolA < this.msubi[tt]) {
                  ++k;
                  continue;
                }
                else if (a_sp[sp+k]%ncolA > this.msubi[tt]) {
                  ++t;
                  continue;
                }

                int nnzA_k   = a_ptr[ptr+k+1]-a_ptr[ptr+k];

                d += a_bfix[bfix+k]*this.mval[tt];
              
                // nidxs
                for (int q=0;q<nnzA_k;++q)
                  c_nidxs[p_nidxs+idxp+q] = a_ij[nidxs+a_ptr[ptr+k]+q];
                for (int q=0;q<nnzA_k;++q)
                  c_cof[p_cof+idxp+q] = a_cof[cof+a_ptr[ptr+k]+q] * this.mval[tt];

                r += nnzA_k;
                ++k;
                ++t;
                isnz = true;
              }
              // An entry exists when a column of A meets a row of M, even with constant terms only;
              // the same test keeps the count equal to mr from the first pass.
              if(isnz) {
                idxp += r;
                c_ptr[p_ptr+ip+1] = idxp;
                c_bfix[p_bfix+ip] = d;
                // Position of the element in C, row-major over nrowC by ncolC.
                c_sp[p_sp+ip]  = i*ncolC + j;
                ++ip;
              }
            }
          }
          if(!okcsp) {
            validator.popi64(mr);
          }
        }
        else {
          // With A dense, every entry of C is stored, so mr is the full count.
          final int mr = nrowC*ncolC;
          {
            long nnzC = 0;
            // nnzC is a long, so the Integer.MAX_VALUE check sees a count past the int range.
            for(int i = 0; i < nrowC; ++i)
              for(int j = 0; j < ncolC; ++j) {
                // Column j of M lists the rows c where M(c,j) is stored; A(i,c) is element
                // i*ncolA+c of the dense A, and its term count is added.
                for(int k = mijptr[fp_colptr+j]; k < mijptr[fp_colptr+j+1]; ++k) {
                  final int tt = mijptr[fp_mijptr+k];
                  final int r = i*ncolA + msubi[tt];
                  nnzC  += a_ptr[ptr+r+1]-a_ptr[ptr+r];
                }
              }
            // In this branch okcsp is false, since mr equals nrowC*ncolC, so sp goes to the
            // scratch block.
            final boolean okcsp = mr < nrowC*ncolC;

            if(nnzC > Integer.MAX_VALUE)
              throw new LengthError("Maximum number of nonzeros exceede in multiplication");
          
            validator.alloc_expr(2, mr, (int)nnzC, okcsp);
            
            int p_ptr         = validator.ptr_base;
            int p_nidxs       = validator.nidxs_base;
            int p_sp          = okcsp ? validator.sp_base : validator.alloci64(mr);
            int p_cof         = validator.cof_base;
            int p_bfix        = validator.bfix_base;
            int p_shape       = validator.shape_base;
            
            final int    [] c_ptr       = validator.i32;
            final long   [] c_nidxs     = validator.i64;
            final long   [] c_sp        = validator.i64;
            final double [] c_cof       = validator.f64;
            final double [] c_bfix      = validator.f64;
            final int    [] c_shape     = validator.i32;
            
            int ip = 0;
            int idxp = 0;

            c_shape[p_shape] =  nrowC;
            c_shape[p_shape+1] = ncolC;
            
            c_ptr[p_ptr] = 0;
            for(int i = 0; i < nrowC; ++i) {
              for(int j = 0; j < ncolC; ++j) {
                int k0 = i*ncolA;
                double d = 0.0;
                for(int k = mijptr[fp_colptr+j]; k < mijptr[fp_colptr+j+1]; ++k) {
                  final int tt = mijptr[fp_mijptr+k];
                  final int r = k0 + msubi[tt];
                  final int p = a_ptr[ptr+r];
                  final int lenp = a_ptr[ptr+r+1]-a_ptr[ptr+r];
                  
                  for(int q = 0; q < lenp; ++q)
                    c_nidxs[p_nidxs+idxp+q] = a_ij[nidxs+p+q];
                  for(int q = 0; q < lenp; ++q)
                    c_cof[p_cof+idxp+q]   = a_cof[cof+p+q]*this.mval[tt];
                  // A is dense, so its constant for (i,c) sits at linear index k0+c.
                  d += a_bfix[bfix+k0+msubi[tt]] * this.mval[tt];
                  idxp += lenp;
                }
                c_ptr[p_ptr+ip+1] = idxp; 
                c_bfix[p_bfix+ip] = d;
                c_sp[p_sp+ip]       = i*ncolC + j;
                ++ip;
              }
            }
                    
            if (!okcsp)
              validator.popi64(mr);
          }
        }     
        // Frees the colptr, mijptr and rowptr scratch.
        is.clear();
      }
  
    } else 
    {
      // Dense M: only rowptr is needed, because M is read by position.
      int fp_rowptr = is.alloci32(nrow+1);
      int [] mijptr = is.i32;

      for(int i = 0; i < (nrow+1); ++i) mijptr[fp_rowptr+i] = 0;

      ws.pop_expr();

      final long   [] a_sp   = ws.i64;
      final int    [] a_ptr  = ws.i32;
      final double [] a_bfix = ws.f64;
      final long   [] a_ij   = ws.i64;
      final double [] a_cof  = ws.f64;
      
      int nd      = ws.nd;
      int nelem   = ws.nelem;
      int nnz     = ws.nnz;
      boolean issp = ws.hassp;
      int shape   = ws.shape_base;
      int ptr     = ws.ptr_base;
      int sp      = ws.sp_base;
      int nidxs   = ws.nidxs_base;
      int bfix    = ws.bfix_base;
      int cof     = ws.cof_base;
      
      int nrowA = a_ptr[shape];
      int ncolA = a_ptr[shape+1];
     
      if(nd != 2) throw new DimensionError("Invalid operator shape for multiplication");
      
      // Each of A's nnz terms is copied once per column of M, so C holds nnz*mdim1 terms; the long
      // product catches counts beyond the int range.
      if((long)nnz*this.mdim1 > Integer.MAX_VALUE)throw new LengthError("Maximum number of nonzeros exceede in multiplication");
      
      final int nrowC = nrowA;
      final int ncolC = this.mdim1;
      
      // C is dense here: nrowC*ncolC elements and no sp array.
      validator.alloc_expr(2, nrowC*ncolC, nnz*this.mdim1, false);
      final int    [] c_ptr       = validator.i32;
      final long   [] c_nidxs     = validator.i64;
      final double [] c_cof       = validator.f64;
      final double [] c_bfix      = validator.f64;
      final int    [] c_shape     = validator.i32;
      
      int p_shape       = validator.shape_base;
      int p_ptr         = validator.ptr_base;
      int p_nidxs       = validator.nidxs_base;
      int p_cof         = validator.cof_base;
      int p_bfix        = validator.bfix_base;
      
      int ip = 0;
      int idxp = 0;
      
      c_shape[p_shape] = nrowC; c_shape[p_shape+1] = ncolC;

      c_ptr[p_ptr] = 0;
      
      if (issp) {
        final int nnzA = nelem;

          for(int k = 0; k < nnzA; ++k) {
            final int r  = (int)(a_sp[sp+k] / ncolA);
            mijptr[fp_rowptr+r+1] += 1;
          }
          for(int i = 0; i < nrowA; ++i) 
            mijptr[fp_rowptr+i+1] += mijptr[fp_rowptr+i];
          for(int i = 0; i < nrowA; ++i) 
            for(int j = 0; j < ncolC; ++j) {
              double d = 0.0;
              int nnn = 0;
              for(int k = mijptr[fp_rowptr+i]; k < mijptr[fp_rowptr+i+1]; ++k) {
                // M is read as a full row-major array, and lij = j + c*ncolC addresses M(c,j).
                // Under validate, a strictly sorted, in-range list with at least mdim0*mdim1
                // entries holds every entry exactly once. Example: ncolC=3, c=2, j=1 gives index
                // 7.
                final long lij = j + a_sp[sp+k] % ncolA*ncolC;
                d += a_bfix[bfix+k] * mval[(int)lij]; 
                final int p = ptr+k;
                final int k0 = a_ptr[p];
                final int lenp = a_ptr[p+1]-a_ptr[p]; 
                // Terms are copied even where M(c,j) is zero, which keeps the count at nnz*mdim1.
                for(int q = 0; q < lenp; ++q)
                  c_nidxs[p_nidxs+idxp+nnn+q] = a_ij[nidxs+k0+q];
                for(int q = 0; q < lenp; ++q)
                  c_cof[p_cof+idxp+nnn+q] = a_cof[cof+k0+q] * mval[(int)lij];
                nnn += lenp;
              }
              idxp += nnn;
              c_ptr[p_ptr+ip+1] = idxp;
              c_bfix[p_bfix+ip] = d;
              ++ip;
            }
      }
      else {
        // Both A and M are dense: C(i,j) sums over every c, with A(i,c) at i*ncolA+c and M(c,j) at
        // c*ncolC+j.
        for(int i = 0; i < nrowA; ++i)
          for(int j = 0; j < ncolC; ++j) {
            double d = 0.0;
            int nnn = 0;
            for(int k = 0; k < ncolA; ++k) {
              final int sp_i = i*ncolA+k;
              final int sp_j = j+k*ncolC;
              d += a_bfix[bfix+sp_i]*mval[sp_j];
              final int p = ptr+sp_i;
              final int k0 = a_ptr[p];
              final int lenp = a_ptr[p+1]-a_ptr[p]; 
              for(int q = 0; q < lenp; ++q)
                c_nidxs[p_nidxs+idxp+nnn+q] = a_ij[nidxs+k0+q];
              for(int q = 0; q < lenp; ++q)
                c_cof[p_cof+idxp+nnn+q]   = a_cof[cof+k0+q] * mval[sp_j];
              nnn += lenp;
            }
            idxp += nnn;
            c_ptr[p_ptr+ip+1] = idxp;
            c_bfix[p_bfix+ip] = d;
            ++ip;
          }
      }
      
      is.clear();
    }
    
  }
  
  /**
   * A 1-D operand is treated as a single row, giving 1-by-mdim1; otherwise C keeps A's row count.
   */
  private static int [] computeshape(int mdim1,int [] expshape) {
    if (expshape.length == 1) 
      return new int [] {1,mdim1};
    else
      return new int [] {expshape[0],mdim1};
  }
   
  /**
   * Requires A to be 2-D, all dimensions to be non-negative, and M's row count to equal A's column
   * count. The three arrays must have equal length, every subscript must be in range, and the
   * entries must strictly increase in row-major order. Duplicates fail the >= test; for example
   * (0,1),(0,1) is rejected.
   */
  private static int validate(int mdim0,int mdim1,int [] msubi,int[] msubj, double [] mval,
                              Expression expr) { 
    
    int [] exprshape = expr.getShape();
    
    if (exprshape.length != 2)
      throw new DimensionError("Invalid operand dimensions");
    
    int dim0 = exprshape[0]; 
    int dim1 = exprshape[1];

    if (mdim0 < 0 || mdim1 < 0 || dim0 < 0 || dim1 < 0)
      throw new DimensionError("Invalid operand dimensions");
    if (mdim0 != dim1)
      throw new DimensionError("Mismatching operand dimensions");

    if (msubi.length != msubj.length || msubi.length != mval.length)
      throw new LengthError("Invalid matrix data");
    
    int numnz = msubi.length;

    {
      boolean bad_i = false;
      for(int k = 0; k < numnz; ++k)
        bad_i = bad_i || msubi[k] < 0 || msubi[k] >= mdim0 || msubj[k] < 0 || msubj[k] >= mdim1;

      if (bad_i )
        throw new LengthError("Invalid matrix data");
    }
    {
      boolean unsorted = false;
      for(int k = 0; k < numnz-1; ++k)
        unsorted = unsorted || msubi[k] > msubi[k+1] || (msubi[k] == msubi[k+1] && msubj[k] >= msubj[k+1]);
      if (unsorted)
        throw new LengthError("Unsorted matrix data");
    }
  
    return 1;
  }

  @Override
  public String toString() { 
    // Prints only the operand, not M.
    return new privelix.fusion.Utils.StringBuffer().a("ExprMulRight(M,").a(expr.toString()).a(")").toString();
  }
}
