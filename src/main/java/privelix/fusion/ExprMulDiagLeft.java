package privelix.fusion;

/** diag(M*E): element i is the sum over k of M[i,k]*E[k,i]. */
public class ExprMulDiagLeft extends BaseExpression {
  private final Expression expr;

  public ExprMulDiagLeft(int mdim0, int mdim1, int[] msubi, int[] msubj, double[] mval, Expression e) {
    super(new int[] { mdim0 });
    // M is built transposed, so product entry [k,i] is M[i,k]*E[k,i], and summing away dimension 0
    // leaves i.
    expr = new ExprSumReduce(0, Expr.mulElm(new SparseMatrix(mdim1, mdim0, msubj, msubi, mval), e));
  }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) { expr.eval(rs, ws, xs); }
}
