package privelix.fusion;

/** diag(E*M): element j is the sum over k of E[j,k]*M[k,j]. */
public class ExprMulDiagRight extends BaseExpression {
  private final Expression expr;

  public ExprMulDiagRight(int mdim0, int mdim1, int[] msubi, int[] msubj, double[] mval, Expression e) {
    super(new int[] { mdim1 });
    // M is built transposed, so product entry [j,k] is E[j,k]*M[k,j], and summing away dimension 1
    // leaves j.
    expr = new ExprSumReduce(1, Expr.mulElm(e, new SparseMatrix(mdim1, mdim0, msubj, msubi, mval)));
  }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) { expr.eval(rs, ws, xs); }
}
