package privelix.fusion;

/**
  A linear operator given as

  cX

  where c is a scalar constant and X is an expression.
*/

public class ExprMulScalarConst extends BaseExpression {
  private Expression expr;
  private double     c;

  public ExprMulScalarConst(double           c,
                            Expression expr) {
    super(expr.getShape());
    this.c = c;
    this.expr = expr;
  }

  @Override
  public void eval(WorkStack validator, WorkStack ws, WorkStack is) {
    expr.eval(validator,ws,is);
    // Reads the header of the result just pushed: nd, then nd shape entries, then nelem and nnz.
    int nd    = validator.peeki32(0);
    int nelem = validator.peeki32(1+nd);
    int nnz   = validator.peeki32(2+nd);
    
    // The constant terms and coefficients are taken to be the last nelem+nnz doubles on the stack,
    // so both are scaled together: c*(a+bx) = ca + cbx.
    int f64base = validator.pf64 - nelem - nnz;

    for(int k = 0; k < nnz+nelem; ++k) 
      validator.f64[f64base+k] *= c;
  }

  @Override
  public String toString() {
    return "ExprMulScalarConst()";
  }
}
