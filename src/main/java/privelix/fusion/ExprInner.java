/*
 * Forms the scalar inner product of an expression with a sparse coefficient vector given as
 * ascending linear subscripts plus values. Constructors bring all input to that form: a plain
 * vector uses subscripts 0..n-1, and multi-indexes become row-major linear indexes. eval evaluates
 * the operand and counts the terms of the selected elements. It then copies those terms scaled by
 * their coefficients and sums the scaled constants into a single result element.
 */
package privelix.fusion;

public class ExprInner extends BaseExpression {
  private Expression expr;
  private long [] subs;
  private double [] coefs;

  public ExprInner(Expression expr_, long [] subs_, double [] coefs_) {
    super(new int[0]);
    expr = expr_;
    subs = subs_;
    coefs = coefs_;

    if (subs.length != coefs.length)
      throw new LengthError("Mismatching lengths of vcof and vsub");

    long size = Set.size(expr.getShape());
    boolean ordered = true;
    boolean inbound = true;
    // Subscripts must be strictly increasing, which also rejects duplicates, and must lie in [0,
    // size); both merges in eval depend on this order.
    for (int i = 1, n = subs.length; ordered && i < n; ++i)
      ordered = subs[i] > subs[i-1];
    if (subs.length > 0 )
      inbound = subs[0] >= 0 && subs[subs.length-1] < size;

    if (!ordered)
        throw new IndexError("Unordered coefficcient subscripts");
    else if (!inbound)
      throw new IndexError("Coefficient subscript out of bounds");

  }

  public ExprInner(Expression expr_, double [] coefs_) {
    // The shape check runs after delegation, so too many coefficients for a vector surface first
    // as an out-of-bounds IndexError.
    this(expr_,range(coefs_.length),coefs_);
    int shape[] = expr.getShape();
    if (shape.length != 1 || shape[0] != coefs.length)
      throw new DimensionError("Mismatching dimensions of operands");
  }

  public ExprInner(Expression expr_, int [][] subs_, double [] coefs_) {
    // Rows of subs_ are not sorted here, so multi-indexes given out of order fail the order check.
    this(expr_,convert(expr_.getShape(), subs_), coefs_);
  }

  public void eval(WorkStack wres,
                   WorkStack wrk,
                   WorkStack barSpace) {
    this.expr.eval(wrk, wres, barSpace);

    int [] stacki32    = wrk.i32;
    long [] stacki64   = wrk.i64;
    double [] stackf64 = wrk.f64;

    int nd = wrk.popi32();
    // The operand's shape is popped into a discarded array, since only linear subscripts are used.
    wrk.popi32(nd, new int[nd], 0);
    int nelem = wrk.popi32();
    int nnz = wrk.popi32();
    boolean sparse = wrk.popi32() != 0;
    int optrb = wrk.popi32(nelem+1);
    int ssubi = sparse ? wrk.popi64(nelem) : 0;
    int osubi64 = wrk.popi64(nnz);
    int ssubf64 = wrk.popf64(nelem);
    int osubf64 = wrk.popf64(nnz);

    int nval = 0;
    if (sparse) {
      // Merge of ascending operand subscripts with ascending subs; only matches add terms, so a
      // selected element missing from a sparse operand contributes nothing.
      for (int i = 0, k = 0; k < subs.length && i < nelem; ) {
        if (stacki64[ssubi+i] < this.subs[k]) {
          ++i;
        } else if ((stacki64[ssubi+i] > this.subs[k])) {
             ++k;
        } else {
          nval += stacki32[optrb+i+1]-stacki32[optrb+i];
          ++k; ++i;
        }
      }
    } else
      for (int i=0; i < this.subs.length; ++i) {
          nval += stacki32[(int) (optrb+this.subs[i]+1)]
              -   stacki32[(int) (optrb+this.subs[i])];
      }

    int tmpres_optrb   = wres.alloci32(2);  // sparsity pattern
    int tmpres_osubi   = wres.alloci64(nval);
    int tmpres_osubf64 = wres.allocf64(nval);
    int tmpres_ssubf64 = wres.allocf64(1);

    // Header: not sparse, nval terms, one element, zero dimensions.
    wres.pushi32((0));
    wres.pushi32(nval);
    wres.pushi32((1));
    wres.pushi32(0);

    int [] resi32    = wres.i32;
    long [] resi64   = wres.i64;
    double [] resf64 = wres.f64;


    resi32[tmpres_optrb+0] = 0;
    resi32[tmpres_optrb+1] = nval;

    double s = 0.0;
    int r = 0;
    if (sparse)
      for (int i = 0, k = 0; i < this.subs.length && k < nelem; ) {
        if (stacki64[ssubi+k] < this.subs[i]) {
          ++k;
        } else if (stacki64[ssubi+k] > this.subs[i]) {
          ++i;
        } else {
          for (int ika=stacki32[optrb+k],
               yka=stacki32[optrb+k+1]; ika < yka; ++ika,++r) {
            resi64[tmpres_osubi + r] = stacki64[osubi64 + ika];
            resf64[tmpres_osubf64 + r] = this.coefs[i] * stackf64[osubf64 + ika];
          }
          s += this.coefs[i] * stackf64[ssubf64 + k];
          ++k; ++i;
        }

      } else {
        // For a dense operand, subs index elements directly, and the constructor's bound check
        // keeps them inside optrb.
        for (int i = 0; i < this.subs.length; ++i) {
          for (int ika=stacki32[(int) (optrb+this.subs[i])],
               yka=stacki32[(int) (optrb+this.subs[i]+1)]; ika < yka; ++ika,++r) {
            resi64[tmpres_osubi + r] = stacki64[osubi64 + ika];
            resf64[tmpres_osubf64 + r] = this.coefs[i] * stackf64[osubf64 + ika];
          }
          s += this.coefs[i] * stackf64[(int) (ssubf64 + this.subs[i])];
        }
      }

    // The single result constant is the coefficient-weighted sum of the selected constants.
    resf64[tmpres_ssubf64] = s;
  }

  private static long[] range(int n) {
    long[] val = new long[n];
    for (int i = 0; i < n; ++i)
      val[i] = i;

    return val;
  }

  private static long[] convert(int [] dims, int [][] idxs) {
    // Row-major strides; for example, dims [2,3] give strides [3,1], so index (1,2) maps to 5.
    long[] coefs = new long[dims.length];
    coefs[dims.length-1] = 1;
    for (int i=1; i<dims.length;++i)
      coefs[dims.length-i-1] = coefs[dims.length-i]*dims[dims.length-i];

    long[] val = new long[idxs.length];
    for (int j = 0; j < idxs.length; ++j)
      for (int i = 0; i < dims.length; ++i)
        val[j] += coefs[i]*idxs[j][i];

    return val;
  }

  @Override
  public String toString() {
    return "ExprInner()";
  }
}
