/*
 * Multiplies selected elements of an expression by constants: element msp[k] of the operand's
 * flattened shape is scaled by mcof[k], and elements not listed are dropped. The public
 * constructor checks these arrays. eval evaluates the operand onto spid, reads its packed result,
 * and writes a result of the same shape onto sp.
 */
package privelix.fusion;

/**
    Multiplies an expression element-wise by a sparse constant matrix
*/
public class ExprMulElement extends BaseExpression
{
  private Expression expr;
  private double[] mcof;
  private long[]   msp; 

  /**
     Constructs an element-wise multiplication expression 
     by specifying the sparsity structure explicitly.
     @param mcof  Coefficients of nonzeros
     @param msp   Indexes of nonzeros
     @param expr  Expression to apply the multiplication to
     */
  public ExprMulElement(double[] mcof,long[] msp,Expression expr)
  { 
    // The protected constructor sets the fields first, and the checks below then throw on bad
    // arguments, so no object is returned for invalid input.
    this(mcof,msp,expr,1);
    int[] shape = expr.getShape();
    if (mcof.length !=  msp.length)
      throw new LengthError("Invalid matrix specification");

    // m is the element count of the flattened shape, for example 6 for shape {2,3}, so valid
    // indexes run from 0 to 5.
    long m = Set.size(shape);

    boolean valid = true;
    boolean sorted = true;
    for (int i = 0; i < msp.length; ++i) valid = valid && msp[i] >= 0 && msp[i] < +m;
    // The indexes must strictly increase, so a repeat such as {2,2} fails as unsorted; the merges
    // in eval depend on this order.
    for (int i = 0; i < msp.length-1; ++i) 
      sorted = sorted && msp[i+1]>msp[i];
    if (!valid)
      throw new IndexError("Invalid matrix data");
    if (!sorted)
      throw new IndexError("Matrix data not sorted");
  }

  /**
     Constructs an element-wise multiplication expression
     @param mcof Coefficients of the multiplier matrix (nonzero only)
     @param msp Indexes of the nonzeros in the mcof array.
     @param expr The expression to apply the operator to.
  */
    protected ExprMulElement(double[] mcof,long[] msp,Expression expr,int dum)
  {
    super(expr.getShape());
    this.expr  = expr;
    this.mcof  = mcof;
    this.msp   = msp;
  }

  /** Evaluates the operator */
  @Override public void eval (WorkStack sp,WorkStack spid,WorkStack accsp)
  {
    // The operand is evaluated with sp and spid swapped so that its result lands on spid; the pops
    // below read that result's header and arrays from the top down.
    expr.eval(spid,sp,accsp);
    int nd         = spid.popi32();
    int shape_base = spid.popi32(nd);
    int nelem      = spid.popi32();
    int nnz        = spid.popi32();
    int oidxs_base;

    boolean hassp  = spid.popi32() != 0;
    int sp_stbase_id = spid.popi32(nelem+1);
    int sp_stbase_data = hassp ? spid.popi64(nelem) : -1;
    int nidxs_base = spid.popi64(nnz);

    int bfix_base  = spid.popf64(nelem);
    int cof_base   = spid.popf64(nnz);

    final int[]    spid_i32 = spid.i32;
    final long[]    spid_i64 = spid.i64;
    final double[] spid_f64 = spid.f64;

                  
    int        numhit = 0;
    int        numnnz = 0;

    // This first pass only counts: numhit becomes the number of output elements and numnnz their
    // total term count, so the output arrays get their exact size.
    if (!hassp)
    {
      numhit  = msp.length;
      for (int i = 0; i < msp.length; ++i)
        numnnz += spid_i32[sp_stbase_id + (int)msp[i]+1] - spid_i32[sp_stbase_id + (int)msp[i]];
    }
    else
    {
      // With sparse operand data, msp and the pattern are both sorted, so a two-finger merge finds
      // the common indexes; for msp {1,3} and pattern {0,1,3}, finger skips 0, then 1 and 3 match,
      // giving numhit 2.
      for (int i  = 0, finger = 0; 
           i < msp.length && finger < nelem; )
        if (msp[i] < spid_i64[sp_stbase_data+finger]) i++;
        else if (msp[i] > spid_i64[sp_stbase_data+finger]) finger++;
        else
        {
          numnnz += spid_i32[sp_stbase_id+finger+1] - spid_i32[sp_stbase_id+finger];
          ++numhit;
          ++i;
          ++finger;
        }
    }

    oidxs_base       = sp.alloci32(numhit+1);
    int spidxs_base  = sp.alloci64(numnnz);
    int sp_base      = sp.alloci64(numhit);
    int cof_out_base = sp.allocf64(numnnz);
    int bfix_out_base= sp.allocf64(numhit);

    int dim = 1;
    for (int i = 0; i < nd; ++i)
      dim *= spid_i32[shape_base+i];
    
    // The result is sparse when fewer elements are hit than the shape holds; an msp that covers
    // all 6 elements of a {2,3} shape gives a dense result.
    boolean sparse = (numhit < dim);
    // The header is pushed in the reverse of the pop order above, so nd ends up on top and a
    // consumer can pop it in the same way.
    sp.pushi32(sparse ? 1 : 0);
    sp.pushi32(numnnz);
    sp.pushi32(numhit);
    int  so_shape_base    = sp.alloci32(nd);
                  sp.pushi32(nd);
    

    final int[]    sp_i32 = sp.i32;
    final long[]    sp_i64 = sp.i64;
    final double[] sp_f64 = sp.f64;

    int numidx  = 0;
    int numhits = 0;
    
    sp_i32[oidxs_base]    = 0; 

    for (int i = 0; i < nd; ++i)
      sp_i32[so_shape_base+i]    = spid_i32[shape_base+i];

    if (!hassp)
    { 
      /* output is dense */
      for (int i = 0; i < msp.length; ++i)
      {
        int thsnz_s = spid_i32[(int)(sp_stbase_id+msp[i])];
        int thsnz_e = spid_i32[(int)(sp_stbase_id+msp[i]+1)];

        for (int j = thsnz_s; j < thsnz_e; ++j)
        {
          sp_i64[spidxs_base + numidx]   = spid_i64[nidxs_base + j];
          sp_f64[cof_out_base + numidx]  = spid_f64[cof_base + j] * mcof[i];
          ++numidx;
        } 

        sp_i32[oidxs_base + numhits + 1]     = numidx;
        sp_f64[bfix_out_base + numhits]      = spid_f64[bfix_base + (int)msp[i]] * mcof[i];
        sp_i64[sp_base+numhits]              = msp[i];
        ++numhits;
      }
    }
    else
    {
      for (int i  = 0, finger = 0; i < msp.length && finger < nelem; )
      {
        if (msp[i] < spid_i64[sp_stbase_data+finger]) { ++i; }
        else if (msp[i] > spid_i64[sp_stbase_data+finger]) { ++finger; }
        else
        {
          for (int j = spid_i32[sp_stbase_id+finger]; j < spid_i32[sp_stbase_id + finger + 1]; ++j)
          {
            sp_i64[spidxs_base + numidx]  = spid_i64[nidxs_base + j];
            sp_f64[cof_out_base + numidx] = spid_f64[cof_base + j] * mcof[i];
            ++numidx;
          }

          sp_i32[oidxs_base + numhits + 1]    = numidx;
          // Here bfix is indexed by finger, the element's position in the sparse data, not by its
          // flat index.
          sp_f64[bfix_out_base + numhits]     = spid_f64[bfix_base + finger] * mcof[i];
          sp_i64[sp_base + numhits]           = msp[i];

          ++numhits;
          ++i;
          ++finger;
        }
      }
      
    }
    
    if (!sparse)
    { 
        // A dense result carries no sparsity pattern, so the index block, the last one allocated
        // on the long stack, is popped again.
        sp.popi64(numhits); 
    }
  }

  @Override
  public String toString()
  {
    return "ExprMulElement()";
  }
}
