/*
 * Computes M times an operand, where M is a constant mdim0-by-mdim1 sparse matrix given as
 * row-major triplets (msubi, msubj, mval) and the operand is two-dimensional with mdim1 rows. The
 * result is mdim0 by the operand's column count. eval evaluates the operand onto spid and makes a
 * sizing pass that counts output elements and terms. It then allocates the result on sp and makes
 * a second pass that fills it. For a sparse operand, both passes use a column-grouped index of its
 * entries built in accsp.
 */
package privelix.fusion;

/**
 * Multiplies a constant matrix on the left
 * 
*/
public class ExprMulLeft extends BaseExpression
{
  private Expression expr;
  private double[] mval;
  private int[]    msubj,msubi;
  private int      mdim1,mdim0;

  /**
     Constructs a matrix-multiplication expression
     @param mdim0 First dimension of input matrix
     @param mdim1 Second dimension of input matrix
     @param msubi Row subscripts of element in input matrix
     @param msubj Column subscripts of element in input matrix
     @param mval  Values for each added element
     @param expr The expression to apply the operator to.
  */
    protected ExprMulLeft(int mdim0,int mdim1,int[] msubi,int[] msubj,double[] mval,Expression expr,int dummy)
  {
    super(computeshape(mdim0,mdim1,expr.getShape()));
    this.mdim0 = mdim0;
    this.mdim1 = mdim1;
    this.msubi = msubi;
    this.msubj = msubj;
    this.mval  = mval;
    this.expr  = expr;
  }

  public ExprMulLeft(int mdim0,int mdim1,
                     int[] msubi,int[] msubj,double[] mval,
                     Expression expr) 
  {
    // validate runs before the protected constructor because Java evaluates the arguments of
    // this(...) first; its return value only serves to select that constructor.
    this(mdim0,mdim1,msubi,msubj,mval,
          expr,
          ExprMulLeft.validate(mdim0,mdim1,msubi,msubj,mval,expr));
  }

  /** Evaluates the operator */
  @Override public void eval (WorkStack sp,WorkStack spid,WorkStack accsp)
  {
    expr.eval(spid,sp,accsp);

    spid.pop_expr();

    int nd         = spid.nd;
    int nnz        = spid.nnz;
    int nelem      = spid.nelem;
    boolean hassp  = spid.hassp;
    int shape_base = spid.shape_base;
    int sp_stbase_id       = spid.ptr_base;
    int sp_stbase_data     = spid.sp_base;
    int nidxs_base = spid.nidxs_base;
    int bfix_base  = spid.bfix_base;
    int cof_base   = spid.cof_base;

    final int[] spid_i32      = spid.i32;
    final long[] spid_i64   = spid.i64;
    final double[] spid_f64 = spid.f64;

    if (nd != 2)
    {
      throw new DimensionError("Invalid operator shape for multiplication");
    }

    int    accsp_ptrb = 9999,
              accsp_subj_ptr = 9999,
              accsp_subj_tmp = 9999; /* some dummy values to please the compiler */

    int num_pre_row = spid_i32[shape_base],
           num_pre_col = spid_i32[shape_base+1];
    int num_oper    = msubi.length;

     
    
    // The output is treated as dense only when M lists all mdim0*mdim1 entries, for example all 6
    // of a 2 by 3 matrix; the long cast keeps the product from overflowing int.
    boolean sparse_output = num_oper < (long)mdim0*mdim1;
   
    long allocsize = 0;
    int    numhit      = 0,i,j;

    // For a sparse operand, a counting sort groups its stored entries by column (flat index mod
    // num_pre_col) into accsp_subj_ptr, and accsp_ptrb gives each column's range. Because the
    // input pattern is sorted, entries within a column come out in increasing row order, and the
    // merges below rely on this.
    if (hassp)
    {
      accsp_subj_ptr  = accsp.alloci32(nelem);
      accsp_subj_tmp  = accsp.alloci32(nelem);
      accsp_ptrb      = accsp.alloci32(num_pre_col+1);
      final int[] accsp_i32 = accsp.i32;

       
      for (i = 0; i < num_pre_col+1; ++i) 
        accsp_i32[accsp_ptrb+i] = 0;
      for (i = 0; i < nelem; ++i)
        accsp_i32[accsp_ptrb+(int)(1+spid_i64[sp_stbase_data+i]%num_pre_col)]++;
      for (i = 0; i < num_pre_col; ++i)
        accsp_i32[accsp_ptrb+i+1] += accsp_i32[accsp_ptrb+i];
      for (i = 0; i < nelem; ++i)
      {
        int col = (int)(spid_i64[sp_stbase_data+i] % num_pre_col);
        accsp_i32[accsp_subj_ptr+accsp_i32[accsp_ptrb+col]] = i;
        accsp_i32[accsp_ptrb+col]++;
      }
      /* 'undo' the shift */
      for (i = 0; i < num_pre_col; ++i) 
        accsp_i32[accsp_ptrb + num_pre_col - i] = accsp_i32[accsp_ptrb + num_pre_col - i - 1];
      // Example with 2 columns and pattern {0,1,3}: the counts give ptrb {0,1,2} and the prefix
      // sums {0,1,3}. Placement advances it to {1,3,3}, and the shift restores {0,1,3}, with subj
      // {0,1,2}.
      accsp_i32[accsp_ptrb] = 0;

      if (sparse_output)
      {
        // Sizing pass: each run of equal msubi is one row of M. For every column j, that row's
        // sorted column subscripts are merged with the rows of column j's entries. Any match
        // creates one output element, whose size is the sum of the matched entries' term counts.
        for (i = 0; i < num_oper; )
        {
          int subi = msubi[i];
          int ei   = i+1;      
          for (; ei < num_oper && msubi[ei] == msubi[i]; ++ei) ;
          for (j = 0 ; j < num_pre_col; ++j) 
          { 
            int  sth_hit        = 0;
            /* The iterators */
            int    ii           = i,     ei2           = ei;
            int    mt_finger    = accsp_i32[accsp_ptrb+j],     
                      mt_ptre      = accsp_i32[accsp_ptrb+j+1];
            for ( ; ii < ei2 && mt_finger < mt_ptre; )
            {
              int mat_t_subi = accsp_i32[accsp_subj_ptr+mt_finger];
              int mat_t_subj = (int)(spid_i64[sp_stbase_data + mat_t_subi]/num_pre_col);
              int chain_len  = spid_i32[sp_stbase_id + mat_t_subi + 1] - spid_i32[sp_stbase_id + mat_t_subi];
                

              if (msubj[ii] < mat_t_subj) 
              {
                ++ii;
              }
              else if (msubj[ii] > mat_t_subj)
              {
                ++mt_finger;  
              }
              else /* One entry hit! */
              {
                sth_hit = 1;
                allocsize += chain_len; 
                ++mt_finger;
                ++ii;
              }
            }

            if (sth_hit != 0) { ++numhit; }
          }       

          i = ei;
        }
      }
      else
      {
        // When M is complete, every output cell exists and each input term appears once per output
        // row, which gives nnz*mdim0 terms.
        numhit    = num_pre_col*mdim0;
        allocsize = ((long)nnz)*mdim0;
      }
    }
    else
    { 
      if (sparse_output)
      {
        for (i = 0; i < num_oper; )
        { 
          int ei = i+1;
          for (; ei < num_oper && msubi[i] == msubi[ei]; ++ei) ;
          int subi    = msubi[i];

          for (j = 0; j < num_pre_col; ++j)
          {
            int sth_nz = 0;
            // With dense operand data, each listed entry of M reaches element
            // msubj[k]*num_pre_col+j directly, so any row of M with entries yields a result
            // element in every column.
            for (int k = i; k < ei; ++k)
            {
              sth_nz = 1;
              int mat_subi  = msubj[k]*num_pre_col+j;
              allocsize += spid_i32[sp_stbase_id+mat_subi+1] - spid_i32[sp_stbase_id+mat_subi];
            }
            if (sth_nz != 0) { ++numhit; }
          }     

          i = ei;
        }
      }
      else 
      {
        allocsize = ((long)nnz)*mdim0;
        numhit    = num_pre_col*mdim0;
      }
    }

    // Term counts are summed as a long and checked here, so the int size passed to alloc_expr
    // cannot wrap.
    if (allocsize > Integer.MAX_VALUE) 
      throw new LengthError("Maximum number of nonzeros exceede in multiplication");

    boolean re_use = numhit < mdim0*num_pre_col;

    sp.alloc_expr(2,numhit,(int)allocsize,re_use);

    int ptr_base    = sp.ptr_base;
    int nidxs       = sp.nidxs_base;
    // When the result is not sparse, the sparsity indices are written to a separately allocated
    // long block, which is popped after filling.
    int sp_base     = re_use ? sp.sp_base : sp.alloci64(numhit);
    int cof         = sp.cof_base;
    int bfix        = sp.bfix_base;
    int so_shape    = sp.shape_base;

    final long[] sp_i64     = sp.i64;
    final double[] sp_f64   = sp.f64;
    final int[] sp_i32      = sp.i32;
    final int[] accsp_i32   = accsp.i32;
    

    int numidx  = 0;
    int numhits = 0;

    sp_i32[so_shape]     = mdim0;
    sp_i32[so_shape+1]   = num_pre_col;

    if (hassp)
    {
      sp_i32[ptr_base] = 0;

      if (sparse_output)
      {
        for (i = 0; i < num_oper; )
        { 
          int si = i;
          int ei = i+1;      
          for (; ei < num_oper && msubi[ei] == msubi[si]; ++ei) ;
          int subi = msubi[i];
          for (j = 0; j < num_pre_col; ++j)
          {
            double acc = 0.0;
            int sth_hit = 0;
            int mt_finger = accsp_i32[accsp_ptrb+j];
            int mt_ptre = accsp_i32[accsp_ptrb+j+1];
            int ii = si;

            for (; ii < ei && mt_finger < mt_ptre; )
            {
              int mat_t_subi = accsp_i32[accsp_subj_ptr+mt_finger]; /* Position of this entry in the input's sparse data */
              int mat_t_subj = (int)(spid_i64[sp_stbase_data+mat_t_subi]/num_pre_col);
              if (msubj[ii] < mat_t_subj) { ++ii; }
              else if (msubj[ii] > mat_t_subj)
              {
                ++mt_finger;  
              }
              else /* One entry hit! */
              {
                sth_hit = 1;
                // The result's constant part is the dot product of M's row with the operand
                // column's constants, summed over matched entries only.
                acc += spid_f64[bfix_base+mat_t_subi]*mval[ii];
                int chain_len = spid_i32[sp_stbase_id+mat_t_subi+1] - spid_i32[sp_stbase_id+mat_t_subi];

                // The matched entry's terms are copied one for one, with coefficients scaled by
                // mval[ii]; terms are not merged by variable.
                for (int l = 0; l < chain_len; ++l) sp_i64[nidxs+numidx+l] = spid_i64[nidxs_base+spid_i32[sp_stbase_id+mat_t_subi]+l];
                for (int l = 0; l < chain_len; ++l) sp_f64[cof+numidx+l] = spid_f64[cof_base+spid_i32[sp_stbase_id+mat_t_subi]+l]*mval[ii];

                ++mt_finger;
                ++ii;
                numidx += chain_len;
              }
            }

            if (sth_hit != 0) 
            { 
              sp_i32[ptr_base + numhits+1] = numidx;
              // This is the output flat index in row-major order; for example, row 1, column 2 of
              // a 3-column result is 5.
              sp_i64[sp_base + numhits] = subi*num_pre_col+j;
              sp_f64[bfix + numhits] = acc;
              ++numhits;
            }
          }       

          i = ei;
        }
      }
      else
      {
        // Dense M: every (r, c) cell is produced in order by walking column c's entries, and len
        // is the running term total that ends up in the pointer array.
        int len = 0;
        for (int r = 0; r < mdim0; ++r)
          for (int c = 0; c < num_pre_col; ++c)
          {
            double acc = 0.0;
            int startmt = accsp_i32[accsp_ptrb+c],
                   endmt   = accsp_i32[accsp_ptrb+c+1];

            for (int ti = startmt; ti < endmt; ++ti)
            {
              int tj    = accsp_i32[accsp_subj_ptr+ti];
              // A complete, strictly sorted M lists its entries in row-major order, so the triplet
              // for row r and column k sits at position r*mdim1+k; with mdim1 3, r 1 and entry row
              // 2, this is mval[5].
              long subj  = r*mdim1+spid_i64[sp_stbase_data+tj]/num_pre_col;
              acc     += spid_f64[bfix_base+tj]*mval[(int)subj];
              int chain_len     = spid_i32[sp_stbase_id+tj+1] - spid_i32[sp_stbase_id+tj];

              /* Copy the terms of this entry, scaled by the matrix value */
              for (int i2 = 0; i2 < chain_len; ++i2)
              {
                int  pslot = spid_i32[sp_stbase_id + tj] + i2;
                sp_f64[cof + len + i2] = spid_f64[cof_base+pslot]*mval[(int)subj];
                sp_i64[nidxs + len + i2] = spid_i64[nidxs_base+pslot];
              }
              len += chain_len;
            }
            sp_f64[bfix   +numhits] = acc;
            sp_i32[ptr_base + numhits+1] = len;
            ++numhits;
          }       
      }

    }
    else
    { 
      // Dense operand data: every element exists, so index msubj[k]*num_pre_col+j addresses it
      // directly without a merge.
      sp_i32[ptr_base] = 0;
      for (i = 0; i < num_oper; )
      { 
        int si = i;
        int ei = i+1;
        for (; ei < num_oper && msubi[i] == msubi[ei]; ++ei) ;
        int subi = msubi[i];

        for (j = 0; j < num_pre_col; ++j)
        {
          double acc  = 0.0;
          int sth_hit = 0;
          // This inner loop reuses i as the triplet position within the run, and i is set to ei
          // afterwards.
          for (i = si; i < ei; ++i)   
          { 
            int mat_subi = msubj[i]*num_pre_col+j;
            int chain_len = spid_i32[sp_stbase_id+mat_subi+1] - spid_i32[sp_stbase_id+mat_subi];

            for (int k = 0; k < chain_len; ++k)
              sp_i64[nidxs+numidx+k] = spid_i64[nidxs_base+spid_i32[sp_stbase_id+mat_subi]+k];
            
            for (int k = 0; k < chain_len; ++k)
              sp_f64[cof+numidx+k] = spid_f64[cof_base+spid_i32[sp_stbase_id+mat_subi]+k]*mval[i];
            
            acc += spid_f64[bfix_base+mat_subi]*mval[i];
            sth_hit = 1;
            numidx += chain_len;
          }
          
          if (sth_hit != 0) 
          { 
            sp_i64[sp_base + numhits] = subi*num_pre_col+j;
            sp_f64[bfix + numhits] = acc;
            sp_i32[ptr_base+numhits+1] = numidx;
            ++numhits;
          }
        }       

        i = ei;
      }
    }

    if (!re_use)
    {
      sp.popi64(numhit);

    }

    // The scratch space for the column index is released; accsp is cleared even when the operand
    // was dense.
    accsp.clear();
  }

  /**
   * The operand must be 2D with d1 rows, and the result shape is {d0, operand columns}; a 3 by 4 M
   * times a 4 by 2 operand gives {3, 2}.
   */
  private static int[] computeshape(int d0,int d1,int[] shape)
  {
    if (shape.length != 2)
      throw new DimensionError("Mismatching dimensions");
    if (d1 != shape[0])
      throw new DimensionError("Mismatching dimensions");
    return new int[]{d0,shape[1]};
  }

  /**
   * Rejects non-2D operands, negative sizes, an mdim1 that differs from the operand's row count,
   * triplet arrays of unequal length, out-of-range subscripts and triplets that are not strictly
   * increasing in row-major order; it returns 1 only to feed the protected constructor.
   */
  private static int validate(int mdim0,int mdim1,
                      int[] msubi,int[] msubj,double[] mval,
                      Expression expr)
  {
    if (expr.getND() != 2)
      throw new DimensionError("Invalid operand dimensions");
    int numco = expr.getDim(0);
    int rows  = expr.getDim(0);
    
    if (mdim0 < 0 || mdim1 < 0)
      throw new DimensionError("Invalid operand dimensions");
    if (mdim1 != numco)
      throw new DimensionError("Mismatching operand dimensions");
    if (!(msubi.length == msubj.length && msubi.length == mval.length))
      throw new LengthError("Invalid matrix data");

    final int numOper = msubi.length;
    boolean invalid = false;
    boolean unsorted = false;
      
    for (int i = 0; i < numOper; ++i)
    {
      invalid = invalid || (msubi[i] < 0) || (msubi[i] >= mdim0);
      invalid = invalid || (msubj[i] < 0) || (msubj[i] >= mdim1);
    }

    if (!invalid)
    {
      for (int i = 0; i < numOper-1; ++i)
      {
        // Strictly increasing (row, column) order also rejects duplicate entries, such as two
        // triplets at (0, 2).
        unsorted = unsorted 
          || (msubi[i] > msubi[i+1])
          || (msubi[i] == msubi[i+1] && msubj[i] >= msubj[i+1]);
      }
    }

    if (invalid)
      throw new LengthError("Invalid matrix data");

    if (unsorted)
      throw new LengthError("Unsorted matrix data");
    return 1;
  }

  @Override
  public String toString()
  {
    return new privelix.fusion.Utils.StringBuffer()
      .a("ExprMulLeft(M(").a(mdim0).a(",").a(mdim1).a("),")
      .a(expr.toString()).a(")").toString();
  }
}
