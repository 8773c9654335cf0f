/*
 * Holds an expression in flattened sparse form: row i has the constant bfix[i] and the terms
 * subj/cof between ptrb[i] and ptrb[i+1]. When inst is present it gives each row's element index
 * within shape.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

//flatten expressions
public class FlatExpr {
  public double[] bfix; //      n
  public long[]      ptrb; //      n+1     : int
  public long[]      subj; //      nnz     : int
  public double[] cof ; //      nnz
  public int[]       shape;//     nd      : int
  public long[]      inst; //     n       : the instance number of expression elements
  public long       nnz;
  
  /**
   * shape and inst are assigned by reference, so the new object shares them with f.
   */
  public FlatExpr(FlatExpr f) {
    bfix  = Tools.arraycopy(f.bfix);
    ptrb  = Tools.arraycopy(f.ptrb);
    subj  = Tools.arraycopy(f.subj);
    cof   = Tools.arraycopy(f.cof);
    nnz   = f.nnz;
    shape = f.shape;
    inst  = f.inst;
  }
  
  public FlatExpr(double[] _bfix, long[]  _ptrb, long[]  _subj, double[] _cof,int[] _shape, long[] _inst) {
    // bfix may be null; otherwise it needs exactly one entry per row.
    if (_bfix != null && _bfix.length != _ptrb.length - 1)
      throw new SparseFormatError("Mismatching lengths of bfix and ptrb");
    
    // subj and cof are both required and must have equal length.
    if (_cof == null || _subj == null || _subj.length != _cof.length )
      throw new SparseFormatError("Mismatching lengths of subj and cof");
    
    // With no shape, no row check is made. With a shape, the row count must equal the length of
    // inst, or the shape's element count when inst is null.
    if (_shape != null) {
      if (_inst != null) {
        if (_inst.length != _ptrb.length - 1)
          throw new SparseFormatError("Mismatching lengths of inst and ptrb");
      }
      else {
        if (Set.size(_shape) != _ptrb.length - 1)
          throw new SparseFormatError("Mismatching shape and ptrb");
      }
    }

    bfix = _bfix;
    ptrb = _ptrb;
    subj = _subj;
    cof  = _cof;
    // nnz is the last row pointer, which marks the end of the final row.
    nnz  = ptrb[ptrb.length-1];
    shape= _shape;
    inst = _inst;
  }
  
  public int size() { return ptrb.length-1; }

  
  @Override
  public String toString() {
    privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();
    sb.a("FlatExpr:").lf()
      .a("+-----------------").lf()
      .a("| ptrb[").a(ptrb.length).a("] = ").a(ptrb).lf()
      .a("| subj[").a(subj.length).a("] = ").a(subj).lf()
      .a("| cof [").a(cof.length ).a("] = ").a(cof ).lf()
      .a("| bfix[");
    if (bfix != null) sb.a(bfix.length);
    sb.a("] = ").a(bfix).lf()
      .a("| inst[");
    if (inst != null) sb.a(inst.length);
    sb.a("] = ").a(inst).lf()
      .a("+-----------------");

    return sb.toString();
  }
}
