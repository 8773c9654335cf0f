package privelix.fusion;

/** M*X (left) or X*M for a constant matrix M and a 2-dimensional variable X. */
public class ExprMulVar extends BaseExpression {
  private final Expression expr;

  public ExprMulVar(boolean left, int mdimi, int mdimj, int[] msubi, int[] msubj, double[] mcof, Variable x) {
    this(left ? new ExprMulLeft(mdimi, mdimj, msubi, msubj, mcof, x.asExpr())
              : new ExprMulRight(mdimi, mdimj, msubi, msubj, mcof, x.asExpr()));
  }

  /**
   * The product is built once, and both shape and eval come from it.
   */
  private ExprMulVar(Expression e) {
    super(e.getShape());
    expr = e;
  }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) { expr.eval(rs, ws, xs); }
}
