/*
 * Declares the operations every expression offers: shape queries, slicing, indexing and picking
 * that yield new expressions, and evaluation either into a FlatExpr or onto three work stacks.
 */
package privelix.fusion;

public interface Expression {        
  public String toString();
 
  public int getND();

  public long getSize();

  public int getDim(int d);

  public Expression slice(int[] startidx, int [] endidx);
  
  public Expression slice(int startidx, int endidx); 

  public Expression index(int[] idx);

  public Expression index(int idx);

  public Expression pick(int[] idxi) ;

  public Expression pick(int[][] idx) ;

  public FlatExpr eval();
  public void eval( WorkStack rs,
                    WorkStack iis,
                    WorkStack lis);

  public int[] getShape();
}
