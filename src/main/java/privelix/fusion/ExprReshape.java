/*
 * Gives a child expression a new shape with the same element count. Elements are addressed by
 * row-major linear index, so eval leaves the child's arrays on pool untouched and only swaps the
 * shape header. It pops the child's dimension count and lengths, checks their product against this
 * size, and pushes the new lengths and count.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class ExprReshape extends BaseExpression {
  private Expression e;

  public ExprReshape(int[] dims, Expression e) {
    super(Tools.arraycopy(dims));
    e.getSize();
    if (Set.size(dims) != e.getSize())
      throw new privelix.fusion.LengthError("Cannot reshape to mismatching shape");
    this.e = e;
  }

  @Override
  public void eval(WorkStack pool, WorkStack ws, WorkStack barusage) {
    
    final int[] shp = getShape();
    e.eval(pool, ws, barusage);
    pool.peek_expr();
    final int nd = pool.popi32();
    // A long product keeps large shapes from overflowing int before the comparison.
    long dimprod = 1;
    for (int i = 0; i < nd; ++i)
      dimprod *= pool.popi32();
    if (dimprod != getSize())
      throw new privelix.fusion.DimensionError("The two shapes have different sizes");

    for(int i=0; i<shp.length; ++i) pool.pushi32(shp[i]);
    pool.pushi32(shp.length);
  }

  @Override
  public String toString() {
    final privelix.fusion.Utils.StringBuffer b = new privelix.fusion.Utils.StringBuffer().a("ExprReshape((");
    if (getND() > 0) {
      b.a(getDim(0));
      for (int i = 1; i < getND(); ++i)
        b.a(",").a(getDim(i));
    }
    b.a("),").a(e.toString()).a(")");
    return b.toString();
  }
}
