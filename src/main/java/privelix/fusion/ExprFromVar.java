/*
 * Turns a variable into an expression in which each instantiated entry becomes one element with a
 * single term of coefficient 1.0 and constant 0.0. The result is marked sparse when the variable
 * has fewer instances than its shape holds, and then element subscripts are written alongside the
 * term indexes.
 */
package privelix.fusion;

public class ExprFromVar extends BaseExpression {
  private Variable x;

  public ExprFromVar (Variable x_) {
    super(x_.getShape());
    x = x_;
  }

  public void eval(WorkStack wres,
                   WorkStack wrk,
                   WorkStack barSpace) {
    int[] shape = getShape();
    boolean spar = Set.size(shape) > x.numInst();

    int N = x.numInst();
    int M = N;

    int optrb   = wres.alloci32(N+1);
    int osubi   = wres.alloci64(M);
    int ssubi0  =  spar ? wres.alloci64(N) : -1;
    int osubf64 = wres.allocf64(M);
    int ssubf64 = wres.allocf64(N);
    wres.pushi32((spar ? 1 : 0) );
    wres.pushi32(M);
    wres.pushi32(N);
    for (int i = 0, n = shape.length; i < n; ++i)
      wres.pushi32(shape[i]);
    wres.pushi32(shape.length);




    int[]    stacki32 = wres.i32;
    long[]   stacki64 = wres.i64;
    double[] stackf64 = wres.f64;


    // Setting optrb[i] = i makes element i own exactly term i.
    for (int i = 0; i < N+1; ++i)
      stacki32[optrb+i] = i;
    for (int i = 0; i < N; ++i)
      stackf64[ssubf64+i] = 0.0;
    for (int i = 0; i < M; ++i)
      stackf64[osubf64+i] = 1.0;

    // Both offsets point into the same i64 array of wres.
    if ( spar )
        this.x.inst(ssubi0,stacki64,osubi,stacki64);
    else
        this.x.inst(osubi,stacki64);
  }

  public String toString() {
    return new privelix.fusion.Utils.StringBuffer()
      .a("Expr(")
      .a(this.x.toString())
      .a(")").toString();
  }
}
