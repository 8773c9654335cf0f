/*
 * Builds a weighted sum of several expressions that all have the same shape. The constructor
 * checks that there is one weight per operand and that all operand shapes agree. eval has every
 * operand push its flattened block onto iis, then pops the blocks back in reverse order. It then
 * writes one combined sparse block onto rs, where each output row gathers the matching rows of all
 * operands with their coefficients and constant terms scaled by the operand's weight.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class ExprWSum extends BaseExpression {
  private double[]  w;
  private Expression[] es;
  
  @Override
  public String toString() {
    return "ExprWSum()";
  }

  public ExprWSum(Expression[] a,double[] w) {
    // The first operand's shape becomes the sum's shape, so an empty operand array fails here,
    // before the length check.
    super(a[0].getShape());
    
    if (w.length != a.length)
      throw new LengthError("Mismatching weights and expressions array lengths");

    this.w = Tools.arraycopy(w);
    int[] ashape = a[0].getShape();
    int nd=ashape.length;
    
    // Every other operand must match the first one in rank and in each dimension, otherwise
    // DimensionError is thrown.
    for (int i=1;i<a.length;++i) {
      int[] ishape = a[i].getShape();
      if (nd != ishape.length)
        throw new DimensionError("Mismatching expression shapes");
      
      for (int j=0;j<nd;++j)
        if (ashape[j]!=ishape[j])
          throw new DimensionError("Mismatching expression shapes");
    }
    es = new Expression[a.length];
    for (int i=0;i<a.length;++i) es[i] = a[i];
  }

  @Override
  public void eval(WorkStack rs,WorkStack iis,WorkStack lis) {
    int k = es.length;
    // Each operand pushes its block onto iis and uses rs as its scratch stack, so after this loop
    // the last operand's block is on top.
    for (Expression e : es) e.eval(iis,rs,lis);

    int[] ns   = new int[k];
    int[] nnzs = new int[k];
    int[] ptrs = new int[k];
    int[] insts= new int[k];
    int[] subs = new int[k];
    int[] bfixs= new int[k];
    int[] cofs = new int[k];
    
    // Block layout, top first: nd, shape, n, nnz, hasinst, then the offsets of ptr (n+1), inst (n,
    // only if hasinst), subj (nnz), bfix (n) and cof (nnz). Only the last operand's shape is kept,
    // since the constructor already made all shapes equal.
    int nd     = iis.popi32();  // = nd
    int[] shape = new int[nd];
    iis.popi32(nd, shape, 0);

    ns[k-1]   = iis.popi32();  // n
    nnzs[k-1] = iis.popi32();  // nnz
    boolean hasinst = iis.popi32() != 0;

    ptrs[k-1]  = iis.popi32(ns[k-1]+1);
    // -1 marks an operand that has no instance list, meaning it has one row per element of the
    // shape.
    insts[k-1] = hasinst ? iis.popi64(ns[k-1]) : -1;
    subs[k-1]  = iis.popi64(nnzs[k-1]);
    bfixs[k-1] = iis.popf64(ns[k-1]);
    cofs[k-1]  = iis.popf64(nnzs[k-1]);

    // Pops the remaining blocks from index k-2 down to 0 and discards their repeated nd and shape.
    for (int i=1;i<k;++i) {
      int ii=k-i-1;
      iis.popi32();                 //  1    nd   
      iis.popi32(nd);               //  nd   shape
      ns[ii]    = iis.popi32();     //  1    n
      nnzs[ii]  = iis.popi32();     //  1    nnz
      hasinst   = iis.popi32() != 0;//  1    hasinst

      ptrs[ii]  = iis.popi32(ns[ii]+1);     //  n+1  ptr
      insts[ii] = hasinst ? iis.popi64(ns[ii]) : -1;//  n    inst
      subs[ii]  = iis.popi64(nnzs[ii]);       //  nnz  subj
      bfixs[ii] = iis.popf64(ns[ii]);         //  n    bfix
      cofs[ii]  = iis.popf64(nnzs[ii]);       //  nnz  cof
    }

    // The popped offsets index straight into these backing arrays, and the data stays in place
    // while rs is being written.
    int[]    is = iis.i32;
    long[]   js = iis.i64;
    double[] bs = iis.f64;

    // A single operand without an instance list forces a dense result, with one row per element of
    // the shape.
    boolean no_inst = false;
    for (int i=0;i<k;++i) if (insts[i] < 0) no_inst = true;

    int   noutrows = 0;
    int   nnzout   = 0;

    if (no_inst) {
      noutrows = (int)Set.size(shape);
      for (int i=0;i<k;++i) nnzout += nnzs[i];
    }
    else {
      boolean done      = false;
      int[]   ptr       = new int[k];
  
      for (int i=0;i<k;++i) nnzout += nnzs[i];
      
      // Count the distinct instance indexes over all operands
      while (!done) {
        // This is a k-way merge: ti is the smallest unconsumed instance across all operands, or -1
        // once all are exhausted. Every operand sitting at ti advances, so equal instances share
        // one output row; this relies on each instance list being increasing. Example: instance
        // lists [0,2] and [2,5] give rows 0, 2 and 5, so noutrows = 3.
        long ti = -1;
        
        for (int i=0;i<k;++i)
          if (ptr[i] < ns[i] && (ti < 0 || js[insts[i]+ptr[i]] < ti)) ti = js[insts[i]+ptr[i]];
  
        if (ti < 0) done = true;
        else {
          for (int i=0;i<k;++i)
            if (ptr[i] < ns[i] && ti == js[insts[i]+ptr[i]]) ptr[i]++;

          noutrows++;
        }
      }
    }

    // The output arrays are allocated first, then the header is pushed in the reverse of the pop
    // order above so that nd ends on top. The inst array is allocated only for sparse output.
    int ptro0   = rs.alloci32(noutrows + 1);
    int subo0   = rs.alloci64(nnzout);
    int instro0 = no_inst ? -1 : rs.alloci64( noutrows);
    int cof0    = rs.allocf64(nnzout);
    int bfix0   = rs.allocf64(noutrows);

    rs.pushi32(no_inst ? 0 : 1 ); // needinst
    rs.pushi32(nnzout);
    rs.pushi32(noutrows);
    
    for (int i=0;i<nd;++i) rs.pushi32(shape[i]);
    rs.pushi32(nd);    
    
    int[]    o_is = rs.i32;
    long[]   o_js = rs.i64;
    double[] o_bs = rs.f64;

    o_is[ptro0] = 0;
    for (int i=0;i<noutrows;++i) o_bs[bfix0+i] = 0.0;
    // All row pointers start at zero, and o_is[ptro0] must stay 0 because it is the start of the
    // first row.
    for (int i=0;i<noutrows+1;++i) o_is[ptro0+i] = 0;
    
    // Dense path: counts entries per output row into slot row+1, and an operand with an instance
    // list places each row at its instance index.
    if (no_inst) {
      for (int i=0;i<k;++i) {
        if (insts[i] >= 0)
          for (int j=0;j<ns[i];++j) 
            o_is[ptro0 + (int)js[insts[i]+j]+1] += is[ptrs[i]+j+1] - is[ptrs[i]+j];
        else
          for (int j=0;j<ns[i];++j) 
            o_is[ptro0 + j+1] += is[ptrs[i]+j+1] - is[ptrs[i]+j];
      }
      
      // A prefix sum turns the counts into row starts; for example, row counts 1 and 3 give
      // [0,1,4].
      for (int i=0;i<noutrows;++i) o_is[ptro0+i+1] += o_is[ptro0+i];
      
      for (int i=0;i<k;++i) {
        if (insts[i] >= 0)
          for (int j=0;j<ns[i];++j) {
            int subi0 = is[ptrs[i]+j];
            int subi1 = is[ptrs[i]+j+1];
            // o_is[ptro0+row] acts as that row's write cursor and advances by the number of
            // entries copied, so later operands append after earlier ones in the same row.
            int o_ptr = o_is[ptro0+(int)js[insts[i]+j]];
  
            for (int l=subi0;l<subi1;++l) {
              o_js[subo0 + o_ptr] = js[subs[i]+l];
              o_bs[cof0  + o_ptr] = w[i] * bs[cofs[i]+l];
              ++o_ptr;
            }
            
            // Constant terms of operands that land on the same row add up, each scaled by its own
            // weight.
            o_bs[bfix0+(int)js[insts[i]+j]] += w[i] * bs[bfixs[i]+j];
            o_is[ptro0+(int)js[insts[i]+j]] += subi1-subi0;
          }
        else {
          for (int j=0;j<ns[i];++j) {
            int subi0 = is[ptrs[i]+j];
            int subi1 = is[ptrs[i]+j+1];
            int o_ptr = o_is[ptro0+j];
  
            for (int l=subi0;l<subi1;++l) {
              o_js[subo0 + o_ptr] = js[subs[i]+l];
              o_bs[cof0  + o_ptr] = w[i] * bs[cofs[i]+l];
              ++o_ptr;
            }
            
            o_bs[bfix0+j] += w[i] * bs[bfixs[i]+j];
            o_is[ptro0+j] += subi1-subi0;
          }
        }
      }

      // Row pointers were advanced to the row ends; shift them back to row starts
      for (int i=0;i<noutrows;++i) o_is[ptro0 + noutrows-i] = o_is[ptro0 + noutrows-i-1];
      o_is[ptro0] = 0;
    }
    else {
      boolean done      = false;
      int[]   ptr       = new int[k];
      // o_ptr counts the entries written so far and ri is the next output row.
      int o_ptr = 0;
      int ri    = 0;
      
      while (!done) {
        long ti = -1;
        
        for (int i=0;i<k;++i)
          if (ptr[i] < ns[i] && (ti < 0 || js[insts[i]+ptr[i]] < ti)) ti = js[insts[i]+ptr[i]];
  
        if (ti < 0) done = true;
        else {
          for (int i=0;i<k;++i)
            if (ptr[i] < ns[i] && ti == js[insts[i]+ptr[i]]) {
              int subi0 = is[ptrs[i]+ptr[i]];
              int subi1 = is[ptrs[i]+ptr[i]+1];

              for (int j=subi0;j<subi1;++j,++o_ptr) {
                o_js[subo0 + o_ptr] = js[subs[i]+j];
                o_bs[cof0  + o_ptr] = w[i] * bs[cofs[i]+j];
              }
            
              o_bs[bfix0+ri] += w[i] * bs[bfixs[i]+ptr[i]];
              ptr[i]++;
            }

          // Each merged row ends at the current entry count and records ti as its instance, so
          // output instances come out in increasing order.
          o_is[ptro0+ri+1] = o_ptr;
          o_js[instro0+ri] = ti;
          ++ri;
        }
      }
    }
  }
}
