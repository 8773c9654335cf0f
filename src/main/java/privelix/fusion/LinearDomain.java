package privelix.fusion;

/**

 * <p>Base class for linear domains.
 
*/
public class LinearDomain {
  protected boolean                      empty;
  protected boolean                      scalable;
  protected int[][]                sparsity;
  protected boolean                      cardinal_flag;
  protected RelationKey                  key;
  protected double[]                     bnd;
  protected int[]                        shape;

  protected LinearDomain( RelationKey  _key,
                          boolean      _scalable,
                          double[]     _bnd,
                          int[]        _shape,
                          int[][]          _sparsity,
                          int __dontcare) {
    scalable      = _scalable;
    // shape, bnd and sparsity are kept by reference, not copied.
    shape         = _shape;
    key           = _key;
    bnd           = _bnd;
    sparsity      = _sparsity;
    cardinal_flag = false;
    empty         = false;
  }

  protected LinearDomain( RelationKey  _key,
                          boolean      _scalable,
                          double[]     _bnd,
                          int[]        _shape) {
    this(_key,_scalable,_bnd,_shape,    
         null,1);
  }

  /**
   * Shares the arrays of l. sparse() assigns a new array and so leaves l alone, but
   * withShape(int[]) stores the caller's array.
   */
  protected LinearDomain(LinearDomain l) {
    scalable      = l.scalable;
    shape         = l.shape;
    key           = l.key;
    bnd           = l.bnd;
    sparsity      = l.sparsity;
    cardinal_flag = l.cardinal_flag;
    empty         = l.empty;
  }

  /**
   * <p> Create a symmetric domain.
   */
  public SymmetricLinearDomain symmetric() { return new SymmetricLinearDomain(this); }
  /**
   * <p> Specify a custom sparsity pattern.
   */
  public LinearDomain sparse(int[][] pat) {
    // Every row takes the width of pat[0]. A shorter later row throws, longer rows are cut off,
    // and an empty pat throws on pat[0].
    sparsity = new int[pat.length][pat[0].length];
    empty    = false;

    for (int i=0;i<pat.length && i<pat.length;++i)
      for (int j=0;j<pat[0].length && j<pat[0].length;++j)
        sparsity[i][j] = pat[i][j];
    
    return this;
  }
  /**
   * <p> Specify a custom sparsity pattern.
   */
  public LinearDomain sparse(int[] pat) {
    // A one-dimensional pattern is stored as single-index rows.
    sparsity = new int[pat.length][1];
    empty    = false;

    for (int i=0;i<pat.length;++i)
      sparsity[i][0] = pat[i];

    return this;
  }
  /**
   * <p> Specify a custom sparsity pattern.
   */
  public LinearDomain sparse() {
    // Sets empty and drops any earlier pattern; both array forms of sparse clear empty again.
    empty = true; sparsity = null;
    return this;
  }
  /**
   * Marks the domain as integral.
   */
  public LinearDomain integral() { cardinal_flag = true; return this;}
  /**
   * Set the shape of the domain.
   */
  public LinearDomain withShape(int d1,int d2,int d3) { shape = new int[]{d1,d2,d3}; return this;}
  /**
   * Set the shape of the domain.
   */
  public LinearDomain withShape(int d1,int d2) { shape = new int[]{d1,d2}; return this;}
  /**
   * Set the shape of the domain.
   */
  public LinearDomain withShape(int d1) { shape = new int[]{d1}; return this;}
  /**
   * Set the shape of the domain.
   * @param s Domain shape.
   */
  public LinearDomain withShape(int[] s) { shape = s; return this;}
  /**
   * A scalable domain matches any shape. Otherwise only the first nshape.length axes are compared,
   * and a longer nshape than shape throws.
   */
  protected boolean match_shape(int[] nshape) { 
    if (!scalable) {
      for (int i=0;i<nshape.length;++i)
        if (nshape[i] != shape[i])
          return false;
    }

    return true;
  }
}
