package privelix.fusion;

/**
 * Expression multiplying a variable by a scalar constant.
 * 
 */
public class ExprMulVarScalarConst extends BaseExpression {

  /**
   * Constant multiplier
   */
  private double  c;

  /**
   * Variable expression
   */
  private Variable x;

  /**
   * Create the <i>c*x</i> expression.
   * 
   * @param x The variable.
   * @param c The constant.
   */
  public ExprMulVarScalarConst(Variable x, double c) {
    super(x.getShape());
    this.x = x;
    this.c = c;
  }

  /**
   * A custom eval implementation.
   */
  @Override
  public void eval(WorkStack pool, WorkStack ws, WorkStack barusage) {
    final int shape[] = x.getShape();
    final int nnz   = x.numInst(); // No sparsity
    final int nelem = x.numInst();

    // One row pointer per element plus a leading zero; with one term per element the pointer at i
    // is simply i, so three elements give 0,1,2,3.
    final int sp = pool.alloci32(nnz + 1);
    final int nzi= pool.alloci64(x.numInst());

    // The variable is sparse when it instantiates fewer entries than its shape holds; only then is
    // a sparsity index array allocated and filled.
    final boolean issparse = Set.size(shape) > nelem;
    final int     sparsityidx = issparse ? pool.alloci64(nelem) : 0;
    final int cof = pool.allocf64(x.numInst());
    final int bfix= pool.allocf64(nelem); 

    if(issparse){
      this.x.inst(sparsityidx,pool.i64,nzi,pool.i64);
    }else {
      this.x.inst(nzi,pool.i64);
    }

    // Header is pushed after the arrays so it sits on top: flag, element count, nonzero count,
    // dimensions, then the dimension count last.
    pool.pushi32(issparse ? 1 : 0); // sparsity
    pool.pushi32(nelem);
    pool.pushi32(nnz);
    for(int i=0; i<shape.length; ++i) pool.pushi32(shape[i]);
    pool.pushi32(shape.length);

    final int sp_i[] = pool.i32;
    final long nzi_i[] = pool.i64;
    final double f64[] = pool.f64;

    for(int i=0; i<nnz+1;++i) sp_i[sp+i] = i;
    // Every term gets the same coefficient c, and the constant part is zero.
    for(int i=0; i<x.numInst();++i) f64[cof+i] = c;
    for(int i=0; i<nelem;++i) f64[bfix+i] = 0.0;
  }

  @Override
  public String toString(){
    return "ExprMulVarScalarConst()";
  }
}
