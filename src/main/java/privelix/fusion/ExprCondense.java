/*
 * Evaluates the child and rewrites only its stack header: shape and sparsity are discarded, and
 * the stored elements are relabeled as a dense one-dimensional expression of length nelem.
 */
package privelix.fusion;

public class ExprCondense extends BaseExpression {
  private Expression expr;

  public ExprCondense(final Expression expr) {
    super(expr.getShape());
    this.expr = expr;
  }

  @Override
  public void eval(final WorkStack result, final WorkStack work, final WorkStack scratch) {
    expr.eval(result,work,scratch);

    long n = 1;
    int nd = result.popi32();
    for (int i=0; i < nd; ++i)
      n *= result.popi32();
    int nelem = result.popi32();
    int nnz   = result.popi32();

    boolean sp = (result.popi32() != 0);
    if (sp)
      result.popi64(nelem);
    // The header is pushed in reverse of the pop order: no sparsity, nnz, nelem, a single
    // dimension nelem, and nd 1.
    result.pushi32(0);
    result.pushi32(nnz);
    result.pushi32(nelem);
    result.pushi32(nelem);
    result.pushi32(1);
  }
}
