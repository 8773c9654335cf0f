/*
 * Builds a constant mdimi-by-mdimj matrix M times a scalar variable x as a 2-D expression. Each
 * stored entry M(i,j) becomes one element with a zero constant and a single term whose variable
 * index is x's and whose coefficient is M(i,j). The public constructor copies and checks the
 * matrix data, and eval writes the result onto the validator stack.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** 
  A linear operator given as

  Mx, 

  where M is a constant mdimi-by-mdimj matrix and x is a scalar variable.
*/

public class ExprMulScalarVar extends BaseExpression {
  private Variable x;

  private double []  mcof;
  private int []     msubj;
  private int []     msubi;
  private int        mdimj, mdimi;

  /**
   * The checks run after the copies are stored, because the delegating call must come first. They
   * require x to be 0-D, every subscript to be in range, and the entries to strictly increase in
   * row-major order.
   */
  public ExprMulScalarVar(int mdimi,int mdimj,
                          int [] msubi,int [] msubj, double [] mcof,
                          Variable x) {
    this(mdimi,mdimj,
         Tools.arraycopy(msubi),Tools.arraycopy(msubj),
         Tools.arraycopy(mcof),x,
         1);
    
    if (x.getND() != 0)
      throw new DimensionError("Invalid Variable size");

    if (mdimi < 0 || mdimj < 0 || msubi.length != msubj.length || msubi.length != mcof.length)
      throw new LengthError("Invalid Matrix data");
    
    {
      boolean bad_i = false;
      for(int k = 0; k < msubi.length; ++k)
        bad_i = bad_i || msubi[k] < 0 || msubi[k] >= mdimi || msubj[k] < 0 || msubj[k] >= mdimj;
      if (bad_i)
        throw new IndexError("Invalid Matrix data");
    }
    {
      boolean unsorted = false;
      for(int k = 1; k < msubi.length; ++k)
        unsorted = unsorted || msubi[k] < msubi[k-1] || (msubi[k] == msubi[k-1] && msubj[k] <= msubj[k-1]);
      if (unsorted)
        throw new IndexError("Matrix data not correctly sorted");
    }

  }

  /**
   * Stores the arrays as given, with no checks; the last int only selects this overload.
   */
  protected ExprMulScalarVar(int mdimi,int mdimj,
                          int [] msubi,int [] msubj, double [] mcof,
                          Variable x, int dummy) {
    super(new int [] {mdimi,mdimj});
    this.mdimi = mdimi; this.mdimj = mdimj;
    this.msubi = msubi; this.msubj = msubj; this.mcof = mcof;
    this.x = x;
  }

  @Override
  public void eval(WorkStack validator, WorkStack ws, WorkStack is) {
    // With no instance of x there is no variable index to use, so an empty expression of the right
    // shape is pushed.
    if (x.numInst() == 0) {
      /**
         Empty matrix
       */
      validator.alloc_expr(2, 0, 0, false);
      validator.i32[validator.shape_base]   = this.mdimi;
      validator.i32[validator.shape_base+1] = this.mdimj;
    }
    else {
      long [] idx = new long [1]; 
      x.inst(0,idx);

      final long varidx = idx[0];
      final int nelm = this.msubi.length;
      final int nnz  = nelm;
      // Sparse storage is used when M stores fewer than mdimi*mdimj entries.
      final boolean issp = nelm <  mdimi*mdimj;
      validator.alloc_expr(2, nelm, nnz, issp);

      {
        final int p_shape = validator.shape_base;
        final int p_ptr   = validator.ptr_base;
        final int p_sp    = validator.sp_base;
        final int p_nidxs = validator.nidxs_base;

        final int [] i32 = validator.i32;
        final long []  i64 = validator.i64;
        final double [] f64 = validator.f64;
        
        i32[p_shape]   = this.mdimi;
        i32[p_shape+1] = this.mdimj;
       
        final int offsbfix = validator.bfix_base;
        final int offscof  = validator.cof_base;

        for (int k = 0; k < nelm;++k)   f64[offsbfix + k] = 0.0;
        for (int k = 0; k < nnz; ++k)   f64[offscof + k]  = this.mcof[k];
        for (int k = 0; k < nnz; ++k)   i64[p_nidxs+k] = varidx;
      
        if (issp) 
          for (int k = 0; k < nelm; ++k) i64[p_sp+k] = this.msubi[k]*mdimj+this.msubj[k];
        // Each element has exactly one term, so ptr runs 0, 1, ..., nelm.
        for (int k = 0; k < nelm+1; ++k) i32[p_ptr+k]  = k;
      }
    }
  }

  @Override
  public String toString() { 
    return new privelix.fusion.Utils.StringBuffer().a("ExprMulScalarVar(M(").a(mdimi).a(",").a(mdimj).a("), ").a(x.toString()).a(")").toString();
  }
}
