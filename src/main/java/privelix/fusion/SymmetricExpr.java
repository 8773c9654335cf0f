/*
 * Holds a symmetric matrix expression of size dim: a list of matrix coefficients paired position
 * by position with variables, plus a constant matrix that may be null. The static add and mul
 * operations never modify their inputs. Each returns a new expression and reuses the input arrays
 * wherever they are unchanged.
 */
package privelix.fusion;

public class SymmetricExpr
{
  private Variable[]          variables;
  private SymmetricMatrix     constant;
  private SymmetricMatrix[]   matrices;
  private int dim;
  
  
  protected SymmetricExpr (int dim, SymmetricMatrix[] matrices ,Variable[] variables, SymmetricMatrix constant)
  {
    this.dim       = dim; 
    this.matrices  = matrices;
    this.variables = variables;
    this.constant  = constant;
  }

  protected static SymmetricExpr add(SymmetricExpr expr,SymmetricMatrix mat)
  {
    // Only the constant changes; the coefficient and variable arrays are shared with expr, and a
    // null constant is replaced by mat itself.
    if (expr.dim != mat.getdim())
      throw new DimensionError("Dimension does not match");

    return new SymmetricExpr(expr.dim,
                             expr.matrices,
                             expr.variables,
                             expr.constant != null ? expr.constant.add(mat) : mat);
  }
    

  protected static SymmetricExpr mul(SymmetricExpr expr,double v)
  {
    // Scaling applies to each coefficient and to the constant while the variables stay the same,
    // so v of 2 doubles every matrix.
    SymmetricMatrix[] coo = new SymmetricMatrix[expr.matrices.length];
    for (int i = 0,e = coo.length; i < e; ++i)
      coo[i] = expr.matrices[i].mul(v);
    
    return new SymmetricExpr(expr.dim,
                             coo,
                             expr.variables,
                             expr.constant != null ? expr.constant.mul(v) : null);
  }

  protected static SymmetricExpr add(SymmetricExpr expr,SymmetricExpr other)
  {
    if (expr.dim != other.dim)
      throw new DimensionError("Mismatching dimensions of operands");


    // Terms are concatenated with expr's first, and nothing is merged when the same variable
    // appears in both operands.
    SymmetricMatrix[] cof = new SymmetricMatrix[expr.matrices.length + other.matrices.length];
    Variable[]        var = new Variable[expr.variables.length + other.variables.length];
    
    for (int i = 0, e = expr.matrices.length; i < e; ++i)
      cof[i] = expr.matrices[i];
    for (int i = 0, e = other.matrices.length; i < e; ++i)
      cof[i+expr.matrices.length] = other.matrices[i];
    
    for (int i = 0, e = expr.variables.length; i < e; ++i)
      var[i] = expr.variables[i];
    for (int i = 0, e = other.variables.length; i < e; ++i)
      var[i+expr.variables.length] = other.variables[i];
    
    // A null constant acts as zero: when only one side has a constant it is taken as it is, and
    // two constants are summed.
    SymmetricMatrix cst = expr.constant == null && other.constant == null ? null :
      expr.constant != null && other.constant == null ? expr.constant :
      expr.constant != null && other.constant != null ? expr.constant.add(other.constant) : other.constant;
    
    return new SymmetricExpr(expr.dim,cof,var,cst);
  }

  public String toString ()
  {
    Utils.StringBuffer sb = new Utils.StringBuffer();


    // Only the shape is printed, so dim 3 gives SymmetricExpr( (3,3) ).
    sb.a("SymmetricExpr( (").a(this.dim).a(",").a(this.dim).a(") )");

    return sb.toString();
  }

}
