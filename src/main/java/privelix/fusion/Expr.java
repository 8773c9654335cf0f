/*
 * Stores an expression in compressed-row form and provides the static factory methods that build
 * expression trees from it and other nodes. For stored element i, the terms ptrb[i] to ptrb[i+1]-1
 * pair a variable index in subj with a coefficient in cof_v, and bfix holds one more value per
 * element. The optional inst array gives each stored element's row-major position inside shape; a
 * null inst means every position is stored in order. Most factories check shapes, turn matrices
 * and arrays into triplet or linear-index form, and return a node such as ExprMulLeft, ExprStack
 * or ExprReshape. add(Variable[]) and the two outer_ helpers build the flat arrays themselves and
 * wrap them in Expr. eval(WorkStack...) pushes the arrays onto a work stack, and the
 * Expression-copy constructor reads them back in the same layout.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Final concrete node whose data lives entirely in the five arrays below. Only the constructors
 * assign the fields, so an instance built by the sharing constructor can hold the same arrays as
 * another Expr.
 */
public final class Expr extends BaseExpression {
  /**
   * inst: strictly increasing row-major positions of the stored elements within shape, or null for
   * dense storage. subj: one variable index per term, ptrb[last] entries in total.
   */
  private long [] inst,subj;
  /**
   * cof_v holds one coefficient per term, parallel to subj. bfix holds one value per stored
   * element, not per term.
   */
  private double[] cof_v,bfix;
  /**
   * Dimensions of the expression; getND is its length, and an empty array is a scalar. Both
   * constructors throw if it ends up null.
   */
  private int [] shape;
  /**
   * Row pointers with one more entry than there are stored elements, so size() returns
   * ptrb.length-1; element i owns term slots [ptrb[i], ptrb[i+1]).
   */
  private long[] ptrb;

  
  /**
   * Constructs an expression from copies of the given arrays and
   * validates shape, ptrb and sparsity pattern.
   *
   * @see Expr#Expr(long[],long[],double[],double[],int[],long[],int)
   *
   */
  public Expr(long[]    ptrb,
              long[]    subj,
              double[]  cof,
              double[]  negb,
              int[]     shp,
              long[]    inst)
  {
    // Delegates first, because Java requires the this(...) call to come first, so the checks below
    // run on an already built object. A null shp defaults to a one-dimensional shape of
    // ptrb.length-1, so ptrb {0,2,3} gives shape {2}. The trailing 1 only picks the unchecked
    // protected constructor.
    this(Tools.arraycopy(ptrb),
         Tools.arraycopy(subj),
         Tools.arraycopy(cof),
         Tools.arraycopy(negb),
         (shp!=null)? Tools.arraycopy(shp) : new int[] { ptrb.length-1 },
         (inst!=null)? Tools.arraycopy(inst) : null,
         1);

    // Sanity checks

    // Test ptrb
    int last  = ptrb.length-1;
    // last is the number of stored elements; an empty ptrb cannot describe even a single row
    // pointer.
    if (last < 0)
      throw new ExpressionError("Invalid ptrb");
    // The final pointer is the total term count and must match both term arrays; for example, ptrb
    // {0,2,3} needs exactly three subj and three cof entries.
    long nnz  = ptrb[last];
    if (nnz < 0 || nnz != cof.length || nnz != subj.length)
      throw new ExpressionError("Invalid ptrb construction");

    // The three flags collect results so that the errors are raised in a fixed order: shape first,
    // then ptrb, then the sparsity pattern.
    boolean ptrbordered = true;
    boolean shapeordered = true;
    boolean instordered = true;
    // Reads the field rather than shp so that a defaulted shape is checked the same way as a given
    // one.
    int[] shp_ = shape; 
    // Total element count of the shape; valid inst entries must lie below it.
    long _realsize = Set.size(shp_);
    // Every dimension must be nonnegative.
    for(int i = 0; i < shp_.length; ++i)
        shapeordered = shapeordered && shp_[i]>=0;

    // Pointers must never decrease, so each element's term range has a nonnegative length.
    for(int i = 0; i < last; ++i)
      ptrbordered = ptrbordered && ptrb[i]<=ptrb[i+1];


    // An inst array must start at or above 0, end below the shape size, and increase strictly. For
    // example, with shape {4}, inst {1,3} and ptrb of length 3 (last=2), the checks are 1>=0, 3<4
    // and 1<3. It is indexed up to last-1, so it is read as having one entry per stored element.
    if (inst != null && inst.length > 0) {
      instordered = inst[0] >= 0 && inst[last-1]<_realsize;
      for(int i = 0; i < last-1; ++i)
        instordered = instordered && inst[i]<inst[i+1];
    }

    if (!shapeordered)
      throw new ExpressionError("Invalid shape");
    if (!ptrbordered)
      throw new ExpressionError("Invalid ptrb");
    if (!instordered)
      throw new ExpressionError("Invalid sparsity pattern");
  }

  /**
   * Constructs an expression from the given data.
   * Caller ensures that the parameters satisfy:
   * <ul>
   *  <li> shape - An int[] where each element v is v &gt; 0.
   *  <li> ptrb - A long[] such that ptrb[i] &le; ptrb[i+1], also
   *              ptrb[i]<sub>0</sub> = 0 if !shape.isEmpty()
   *  <li> negb - may be null. nelems(negb) = nelems(ptrb)-1 if non-null.
   *  <li> inst - may be null. If non-null, it satisfies 0 &le inst[i] &le inst[i+1] and inst[i] &le size(shape).
   *              nelems(inst) = nelems(ptrb)-1
   *  <li> subj - As inst
   *  <li> cof - An array of double such that nelems(cof) = ptrb[-1].
   * </ul>
   *
   */
  protected Expr(long[]    ptrb_,
                 long[]    subj_,
                 double[]  cof_, 
                 double[]  bfix_,
                 int[]     shape_,
                 long[]    inst_, int dummy_)
  {
    // The super call must come before any field assignment, so it receives the raw shape before
    // the null check below.
    super(shape_);

    // Stores the references as given, with no copying and no checks; callers of this constructor
    // must meet the listed conditions themselves and must not modify the arrays afterwards.
    shape = shape_; ptrb = ptrb_; subj = subj_; cof_v = cof_; bfix=bfix_; inst = inst_;

    // Rejects a null shape after super(shape_) has already run with it.
    if (shape == null) throw new UnexpectedError("Internal: NULL shape");
  }


  /**
   * Builds an expression from an existing one. If it is an instance
   * of class Expr its data arrays are shared, otherwise it is evaluated
   * and its data copied.
   */
  protected Expr(Expression expr__) {
    // Takes the shape from the source expression before choosing between sharing and evaluation.
    super(expr__.getShape());
    Expression expr_ = expr__; 
    // An Expr source already has the flat arrays, so its references are reused directly instead of
    // being evaluated again.
    if (expr_ instanceof Expr) {
      final Expr e = (Expr) expr_;
      this.shape = e.shape;
      this.ptrb  = e.ptrb;  
      this.subj  = e.subj;
      this.cof_v = e.cof_v;
      this.bfix  = e.bfix;
      this.inst  = e.inst;
    } else {
      // Any other Expression is evaluated onto a fresh work stack, and its result is copied out
      // into new arrays.
      final Expression expr = expr_; 

      // ws receives the evaluated result; ps and is are passed to the source's eval alongside it
      // and are dropped afterwards.
      final WorkStack ws = new WorkStack(), ps = new WorkStack(), is = new WorkStack();
      // After this call, ws holds the header and the data blocks that are popped below.
      expr.eval(ws, ps, is);
      // Pops must follow the push layout in this order: nd, nd shape entries, element count nr,
      // term count nm, sparsity flag, then the ptrb, inst, subj, bfix and cof blocks. Each
      // popi32(n), popi64(n) and popf64(n) call yields a start offset into ws.i32, ws.i64 or
      // ws.f64.
      final int nd  = ws.popi32();
      final int sp  = ws.popi32(nd);
      final int nr  = ws.popi32();
      final int nm  = ws.popi32();
      final boolean ms = (ws.popi32() != 0);
      // ptrb occupies nr+1 ints in the i32 area and is widened to long when it is copied below.
      final int pp  = ws.popi32(nr+1);
      // The sparsity block exists only when the flag is set; otherwise msp stays 0 and is never
      // read.
      final int msp = (ms) ? ws.popi64(nr) : 0;
      final int mp  = ws.popi64(nm);
      // nnp is the offset of the per-element bfix block of nr doubles, and cp is the offset of the
      // nm term coefficients.
      final int nnp = ws.popf64(nr);
      final int cp  = ws.popf64(nm);
      // The backing arrays are taken after all pops; the offsets above index into them.
      final int[] i32 = ws.i32;
      final long[] i64 = ws.i64;
      final double[] f64 = ws.f64;
      {
        // Copies the nd shape entries starting at offset sp.
        final int __start = 0;
        final int __end = nd;
        final int __len = (__start < __end) ?(__end-__start):0;
        final int __arr[] = new int[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = i32[sp+__i];
        } 
        this.shape = __arr;
      }
      {
        // Copies nr+1 row pointers, widening each int to long.
        final int __start = 0;
        final int __end = nr+1;
        final int __len = (__start < __end) ?(__end-__start):0;
        final long __arr[] = new long[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = i32[pp+__i];
        } 
        this.ptrb = __arr;
      }
      {
        // Copies the nm variable indexes of the terms.
        final int __start = 0;
        final int __end = nm;
        final int __len = (__start < __end) ?(__end-__start):0;
        final long __arr[] = new long[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = i64[mp+__i];
        } 
        this.subj = __arr;
      }
      {
        // Copies the nm coefficients, in the same order as subj.
        final int __start = 0;
        final int __end = nm;
        final int __len = (__start < __end) ?(__end-__start):0;
        final double __arr[] = new double[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = f64[cp+__i];
        } 
        this.cof_v = __arr;
      }
      {
        // Copies the nr bfix values, one per stored element.
        final int __start = 0;
        final int __end = nr;
        final int __len = (__start < __end) ?(__end-__start):0;
        final double __arr[] = new double[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = f64[nnp+__i];
        } 
        this.bfix = __arr;
      }
      // ms was set earlier
      this.inst = (ms) ?
                  new java.util.function.Function<Integer,long[] >() { public long [] apply(Integer __m) {
                    // Copies nr sparsity positions when the flag is set; otherwise inst stays null
                    // and the copy is dense.
                    final int __start = 0;
                    final int __end = nr;
                    final int __len = (__start < __end) ?(__end-__start):0;
                    final long __arr[] = new long[__len];
                    int __idx = 0; 
                    for (int __i=__start; __i<__end; ++__i) {
                       __arr[__idx++] = i64[msp+__i];
                    } 
                    return __arr;
                  }}.apply(nr)
           : null;
    }
    // Guards both branches: the shared shape or the copied one must exist.
    if (shape == null) throw new UnexpectedError("Internal: NULL shape");
  }

  /* calculate product of dimentions */
  private long prod(int[] dims) { int r=1; for (int d : dims) r *= d; return r;}
  /**
   * Concatenates the arrays in order into one; for example, arrays of 3 and 2 variables give 5. An
   * empty outer array gives a zero-length result.
   */
  private static Variable[] varstack(final Variable[][] vs) { 
    int cnt = 0;
    // Starts with room for 1024 entries, which is enough in most cases without a resize.
    Variable[] res = new Variable[1024];
    for (Variable[] vt : vs) {
        for (Variable v : vt) {
            // Doubles the buffer when it is full, copying the entries gathered so far.
            if (res.length == cnt) { final Variable[] nv = new Variable[2*res.length]; System.arraycopy(res,0,nv,0,res.length); res = nv; }
            res[cnt++] = v;
        }
    }
    // Trims to the exact count so that the result has no trailing nulls.
    if (res.length > cnt) { final Variable[] nv = new Variable[cnt]; System.arraycopy(res,0,nv,0,cnt); res = nv; }
    return res;
  }
  /**
   * When one side is null, the other array is returned itself, not copied; when both are null,
   * null is returned.
   */
  private static Variable[] varstack(final Variable[] v1, final Variable[] v2) { 
    if (v1==null) return v2;
    if (v2==null) return v1;
    Variable[] res = new Variable[v1.length + v2.length];
    for(int i = 0; i < v1.length; ++i) res[i] = v1[i];
    for(int i = 0; i < v2.length; ++i) res[v1.length+i] = v2[i];
    return res;
  }

  /**
   * Wraps the expression in an ExprCondense node without evaluating it.
   */
  public static Expression condense(Expression e) { return new ExprCondense(e); }
  
  /**
   * Reshapes to one dimension of the total size, which is cast to int; a 2x3 expression becomes
   * shape {6}.
   */
  public static Expression flatten(Expression e) {
    if (e==null) throw new NullPointerException("Arguments for flatten may not be null");
    return reshape(e,(int)e.getSize());
  }
  
  /**
   * Checks for null before building the shape, because the array-shape overload does no check of
   * its own.
   */
  public static Expression reshape(Expression e, int d1, int d2) {
    if (e==null) throw new NullPointerException("Arguments for reshape may not be null");
    return reshape(e,Set.make(d1,d2)); 
  }

  /**
   * One-dimensional target shape; d1 must equal the expression size for the reshape to be
   * consistent.
   */
  public static Expression reshape(Expression e, int d1) {
    if (e==null) throw new NullPointerException("Arguments for reshape may not be null");
    return reshape(e,Set.make(d1));    
  }
  
  /**
   * Builds an ExprReshape node directly; it checks neither argument here.
   */
  public static Expression reshape(Expression e, int[] shape) { 
    return new ExprReshape(shape,e); 
  }

  /** Size of expression */
  public long size() { return ptrb.length-1; }

  /**
   * Returns fresh arrays for ptrb, subj and cof_v, so a caller that edits the returned arrays does
   * not change this Expr. FlatExpr receives bfix first and ptrb second.
   */
  @Override
  public FlatExpr eval() {
    // bfix and inst are copied defensively; shape is passed by reference.
    double[]  negb2 = (null == bfix) ? null : Tools.arraycopy(bfix);
    long[]    inst2 = (null == inst) ? null : Tools.arraycopy(inst);
    return new FlatExpr(negb2,Tools.arraycopy(ptrb),Tools.arraycopy(subj),Tools.arraycopy(cof_v),shape,inst2);

  }

  /***********************************************************************
   *
   *                   Expression creators
   *
   ***********************************************************************/

  public static Expression zeros(int[] shape) { return constTerm(shape,0.0); }
  /**
   * A length-nd vector filled with 0.0, built densely through constTerm(int,double).
   */
  public static Expression zeros(int nd)      { return constTerm(nd,0.0); }

  /**
   * Scalar constant 1.0 with an empty shape.
   */
  public static Expression ones()               { return constTerm(1.0); }
  /**
   * Puts 1.0 only at the listed index tuples of shape; every other position is left out of the
   * sparse constant.
   */
  public static Expression ones(int[] shape, int[][] subsets)   { return constTerm(shape, subsets, 1.0); }
  /**
   * Dense constant of the given shape with every entry 1.0.
   */
  public static Expression ones(int[] shape)     { return constTerm(shape,1.0); }
  /**
   * Dense vector of nd ones.
   */
  public static Expression ones(int nd)       { return constTerm(nd,1.0); }

  /**
   * Passes the array's dims, inst and cof through to ExprConst without any conversion.
   */
  static public Expression constTerm(NDSparseArray v) { 
    return new ExprConst(v.dims,v.inst,v.cof);
  }

  /**
   * Builds a 2-D constant with shape rows x columns from a matrix.
   */
  static public Expression constTerm(Matrix m) {
    int n = m.numRows();
    int p = m.numColumns();
    int[] dim = Set.make(n,p);
    // For a sparse matrix, each nonzero is turned into a row-major position: the first array
    // filled by getDataAsTriplets is multiplied by the column count p. For example, the entry
    // (1,2) of a 2x3 matrix gives 1*3+2=5.
    if(m.isSparse()) {
      double[] cof = new double[(int)m.numNonzeros()];
      int[] subi = new int[(int)m.numNonzeros()];
      int[] subj = new int[(int)m.numNonzeros()];
      m.getDataAsTriplets(subj,subi,cof);
      long[] inst = new long[subi.length];
      for(int i = 0; i < inst.length; ++i) inst[i] = subj[i]*p+subi[i];
      return new ExprConst(dim,inst,cof);
    }
    else
      return new ExprConst(dim,null,m.getDataAsArray());
  }

  /**
   * An empty shape marks a scalar; the value is not sparse, so inst is null.
   */
  static public Expression constTerm(double value) { 
    return new ExprConst(new int[0],null,value);
  }
  
  /**
   * Turns each index tuple in subsets into a row-major position using strides. Shape must have at
   * least one dimension, because dimpart[nd-1] is written first.
   */
  static public Expression constTerm(int[] shape, int[][] subsets, double value) {
    int nnz = subsets.length;
    int nd = shape.length;
    long[] inst = new long[nnz];
    long[] dimpart = new long[nd];
    dimpart[nd-1] = 1;
    // Builds the strides from the last dimension backwards; for shape {2,3,4}, dimpart becomes
    // {12,4,1}.
    for(int i = 1; i < nd; ++i) dimpart[nd-i-1] = shape[nd-i]*dimpart[nd-i];
    // Sums stride times index for each tuple; for example, {1,2,3} gives 12+8+3=23. inst starts as
    // all zeros, so += accumulates from 0.
    for(int i = 0; i < nnz; ++i)
      for(int j = 0; j < nd; ++j)
        inst[i] += dimpart[j]*subsets[i][j];
    // The same single value is used at every listed position.
    return new ExprConst(shape, inst, value);
  }
  
  /**
   * Same position computation as the single-value overload, but value[i] is paired with
   * subsets[i].
   */
  static public Expression constTerm(int[] shape, int[][] subsets, double[] value) {
    int nnz = subsets.length;
    int nd = shape.length;
    long[] inst = new long[nnz];
    long[] dimpart = new long[nd];
    dimpart[nd-1] = 1;
    // Strides are computed backwards; the int*long product is evaluated in long.
    for(int i = 1; i < nd; ++i) dimpart[nd-i-1] = shape[nd-i]*dimpart[nd-i];
    for(int i = 0; i < nnz; ++i)
      for(int j = 0; j < nd; ++j)
        inst[i] += dimpart[j]*subsets[i][j];
    // Passes the value array through without a length check against subsets here.
    return new ExprConst(shape, inst, value);
  }
  
  /**
   * Dense constant of the given shape: null inst and one value for all entries.
   */
  static public Expression constTerm(int[] shape, double value) { 
    return new ExprConst(shape,null,value); 
  }
  
  /**
   * Fills a dense array of n copies of value, so the vector has an explicit entry at every
   * position.
   */
  static public Expression constTerm(int n, double value) {
    double[] val = new double[n];
    for(int i = 0; i < n; ++i) val[i] = value;
    return new ExprConst(new int[]{n},null,val);
  }

  /**
   * Flattens a 2-D array row-major into a dense rows x columns constant.
   */
  static public Expression constTerm(double[][] v) { 

    // Uses v[0].length as the length of every row, so an empty outer array fails on v[0].
    double[] vv = new double[v.length*v[0].length];
    // Walks rows, then columns, so v[i][j] lands at position i*columns+j.
    int j = 0; for (int i1 = 0, i1_end = v.length; i1 < i1_end; ++i1) { for (int i2 = 0, i2_end = v[0].length; i2 < i2_end; ++i2) { vv[j++] = v[i1][i2]; } }
    return new ExprConst(new int[] { v.length, v[0].length },null,vv);
  }

  /**
   * Shape is {v.length}; the array itself is handed to ExprConst.
   */
  static public Expression constTerm(double[] v) {
    return new ExprConst(new int[]{ v.length},null,v);
  }
  
  /**
   * Counts terms, not elements; an element with three variables contributes 3.
   */
  public long numNonzeros() { return cof_v.length;}
  
  /**
   * Flattens first, so reducing over dimension 0 sums every element regardless of the original
   * rank.
   */
  public static Expression sum(Expression expr) { return new ExprSumReduce(0,flatten(expr)); }

  /**
   * Sums over axis k only, keeping the other dimensions.
   */
  public static Expression sum(Expression expr, int k) { return new ExprSumReduce(k,expr); }

  /**
   * Negation is a multiplication by the scalar -1.0.
   */
  public static Expression neg(Expression expr) { return new ExprMulScalarConst(-1.0,expr); }

  /**
   * Reads the matrix as triplets and picks the left or right diagonal-product node; left is true
   * when the matrix is written first.
   */
  private static Expression mulDiag(boolean left, Matrix mat, Expression e1) {
    long n = mat.numNonzeros();	
    int nrow = mat.numRows();
    int ncol = mat.numColumns();
    double[] cof = new double[(int)n];
    int[] subi = new int[(int)n];
    int[] subj = new int[(int)n];
    // The first array filled goes into subj and the second into subi, and both node constructors
    // receive them in that filled order.
    mat.getDataAsTriplets(subj, subi, cof);
    if(left)
      return new ExprMulDiagLeft(nrow,ncol,subj,subi,cof,e1);
    else
      return new ExprMulDiagRight(nrow,ncol,subj,subi,cof,e1);
  }

  /**
   * A Variable operand is first turned into an expression; the matrix on the right selects the
   * right-hand node.
   */
  public static Expression mulDiag(Variable x, Matrix mat) {
    return mulDiag(false,mat,x.asExpr());
  }

  /**
   * The matrix on the left selects ExprMulDiagLeft.
   */
  public static Expression mulDiag(Matrix mat, Variable x) {
    return mulDiag(true,mat,x.asExpr());
  }

  /**
   * Matrix on the right, so the right-hand node is used.
   */
  public static Expression mulDiag(Expression e1, Matrix mat) {
    return mulDiag(false,mat,e1);
  }

  /**
   * Matrix on the left, so the left-hand node is used.
   */
  public static Expression mulDiag(Matrix mat, Expression e1) {
    return mulDiag(true,mat,e1);
  }

  /**
   * A dense 2-D array becomes a full triplet list with row indexes in subi and column indexes in
   * subj, zeros included; a 2x2 array gives (0,0),(0,1),(1,0),(1,1).
   */
  public static Expression mulDiag(Variable x, double[][] mat) {
    int[] subi = new int[mat.length*mat[0].length];
    int[] subj = new int[mat.length*mat[0].length];
    double[] cof = new double[mat.length*mat[0].length];
    int j = 0; for (int i1 = 0, i1_end = mat.length; i1 < i1_end; ++i1) { for (int i2 = 0, i2_end = mat[0].length; i2 < i2_end; ++i2) { subi[j] = i1; subj[j] = i2; cof[j++] = mat[i1][i2]; } }
    return new ExprMulDiagRight(mat.length, mat[0].length, subi, subj, cof, x.asExpr());
  }

  /**
   * Same dense-to-triplet expansion as above, applied to an expression on the left of the array.
   */
  public static Expression mulDiag(Expression e1, double[][] mat) {
    int[] subi = new int[mat.length*mat[0].length];
    int[] subj = new int[mat.length*mat[0].length];
    double[] cof = new double[mat.length*mat[0].length];
    int j = 0; for (int i1 = 0, i1_end = mat.length; i1 < i1_end; ++i1) { for (int i2 = 0, i2_end = mat[0].length; i2 < i2_end; ++i2) { subi[j] = i1; subj[j] = i2; cof[j++] = mat[i1][i2]; } }
    return new ExprMulDiagRight(mat.length, mat[0].length, subi, subj, cof, e1);
  }

  /**
   * The array on the left selects ExprMulDiagLeft.
   */
  public static Expression mulDiag(double[][] mat, Variable x) {
    int[] subi = new int[mat.length*mat[0].length];
    int[] subj = new int[mat.length*mat[0].length];
    double[] cof = new double[mat.length*mat[0].length];
    int j = 0; for (int i1 = 0, i1_end = mat.length; i1 < i1_end; ++i1) { for (int i2 = 0, i2_end = mat[0].length; i2 < i2_end; ++i2) { subi[j] = i1; subj[j] = i2; cof[j++] = mat[i1][i2]; } }
    return new ExprMulDiagLeft(mat.length, mat[0].length, subi, subj, cof, x.asExpr());
  }

  /**
   * Same as the Variable overload, but with a general expression operand.
   */
  public static Expression mulDiag(double[][] mat, Expression e1) {
    int[] subi = new int[mat.length*mat[0].length];
    int[] subj = new int[mat.length*mat[0].length];
    double[] cof = new double[mat.length*mat[0].length];
    int j = 0; for (int i1 = 0, i1_end = mat.length; i1 < i1_end; ++i1) { for (int i2 = 0, i2_end = mat[0].length; i2 < i2_end; ++i2) { subi[j] = i1; subj[j] = i2; cof[j++] = mat[i1][i2]; } }
    return new ExprMulDiagLeft(mat.length, mat[0].length, subi, subj, cof, e1);
  }

  /**
   * Elementwise product with a matrix: a 1-D expression of length n is viewed as an n x 1 column
   * before the shapes are compared.
   */
  private static Expression mulElm_(Matrix m, Expression e2) {
    int[] shape2 = e2.getShape();
    if (shape2.length ==1) {
      shape2 = new int[]{shape2[0],1};
      e2 = new ExprReshape(shape2,e2);
    }
    // After promotion, the expression must be exactly 2-D with the matrix's row and column counts.
    if(shape2.length != 2) throw new DimensionError("Dimensions of operands do not match");
    if(m.numRows() != shape2[0] || m.numColumns() != shape2[1]) throw new DimensionError("Dimensions of operands do not match");

    int cols = m.numColumns();
    long nnz = m.numNonzeros();
    int[] subi = new int[(int)nnz];
    int[] subj = new int[(int)nnz];
    double[] cof = new double[(int)nnz];
    // Reads the nonzeros as (row, column, value) triplets.
    m.getDataAsTriplets(subi, subj, cof);
    // Turns each nonzero into a row-major position row*cols+col; with 3 columns, the entry (1,2)
    // becomes 5.
    long[] subk = new java.util.function.Function<Integer,long[] >() { public long [] apply(Integer __m) {
      final long __start = 0L;
      final long __end = __m;
      final long __len = (__start < __end) ?(__end-__start):0;
      final long __arr[] = new long[(int)__len];
      int __idx = 0; 
      for (long __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = subi[(int)__i]*cols+subj[(int)__i];
      } 
      return __arr;
    }}.apply((int)nnz);
    // Passes the nonzero values and their positions, so only those positions of e2 take part.
    return new ExprMulElement(cof, subk, e2, 1);
  }

  /**
   * Elementwise product with a dense vector; only a scalar-with-length-1 pair and a same-length
   * 1-D pair are accepted.
   */
  private static Expression mulElm_(double[] v, Expression e2) {
    if (v==null || e2==null) throw new NullPointerException("Arguments for mulElm may not be null");

    // A scalar expression times a one-entry vector reduces to a plain scalar multiplication.
    if (e2.getND()==0 && v.length==1) {
      return new ExprMulScalarConst(v[0],e2);
    } else if (e2.getND()==1 && e2.getDim(0)==v.length) {
      // For a 1-D match, positions 0..n-1 map each v entry to the element at the same index; for
      // example, a length-3 v gives {0,1,2}.
      long[] instmap = new java.util.function.Function<Integer,long[] >() { public long [] apply(Integer __m) {
        final int __start = 0;
        final int __end = __m;
        final int __len = (__start < __end) ?(__end-__start):0;
        final long __arr[] = new long[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = __i;
        } 
        return __arr;
      }}.apply(v.length); 
      return new ExprMulElement(v,instmap,e2); 
    } else {
      throw new DimensionError("Dimensions of operands do not match");
    }
  }

  /**
   * Requires the same number of dimensions (otherwise LengthError) and then identical sizes per
   * dimension (otherwise DimensionError).
   */
  private static Expression mulElm_(NDSparseArray ndv, Expression e) {
    if (ndv==null || e == null) throw new NullPointerException("Arguments for mulElm may not be null");
    int[] shape = e.getShape();
    if (shape.length != ndv.dims.length) throw new LengthError("Dimension mismatch");
    for (int i = 0; i < ndv.dims.length; ++i) if (ndv.dims[i]!=shape[i]) throw new DimensionError("Dimensions of operands do not match");
    // The sparse array's own positions and values say which elements are scaled.
    return new ExprMulElement(ndv.cof,ndv.inst,e);
  }
  /**
   * Scalar multiplication is symmetric, so both argument orders build the same node.
   */
  public static Expression mul(Expression expr, final double s) { return new ExprMulScalarConst(s,expr); }
  public static Expression mul(final double s, Expression expr) { return new ExprMulScalarConst(s, expr); }

  /**
   * The boolean is true when the constant is written on the left of the product.
   */
  public static Expression mul(Expression expr, double[] vec)   { return mul(false,vec,expr); }
  public static Expression mul(double[] vec, Expression expr)   { return mul(true,vec,expr);  }

  public static Expression mul(Expression expr, double[][] mat) { return mul(false,mat,expr); }
  public static Expression mul(double[][] mat, Expression expr) { return mul(true,mat,expr); }

  public static Expression mul(Expression expr, Matrix mat) { return mul(false,mat,expr); }
  public static Expression mul(Matrix mat, Expression expr)   { return mul(true,mat,expr); }

  /**
   * Matrix product with a dense vector, handled as a column of length n (dimi=n, dimk=1) or, where
   * needed, as a row; a 1-D expression falls through to the final else and raises DimensionError.
   */
  private static Expression mul(boolean left_mul, double[] v, Expression expr) {
    int mnnz = v.length;  // assume dense
    int dimi = v.length;
    int dimj = v.length;
    int dimk = 1;
    double[] cof = Tools.arraycopy(v);
    int ei_nd = expr.getND();
    // A scalar expression times the n x 1 column is a scalar multiple of that column, reshaped to
    // a length-n vector.
    if (ei_nd==0) {
      int[] subi = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
        final int __start = 0;
        final int __end = __m;
        final int __len = (__start < __end) ?(__end-__start):0;
        final int __arr[] = new int[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = __i;
        } 
        return __arr;
      }}.apply(mnnz);
      int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
        final int __start = 0;
        final int __end = __m;
        final int __len = (__start < __end) ?(__end-__start):0;
        final int __arr[] = new int[__len];
        int __idx = 0; 
        for (int __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = 0;
        } 
        return __arr;
      }}.apply(mnnz);
      return new ExprReshape(new int[]{dimj}, new ExprScalarMul(dimi,dimk, subi, subj, cof, expr,1));
    } else if (ei_nd == 2) {
      // When the constant is on the left and the expression has v.length rows, v is used as a 1 x
      // n row (subi all 0, subj 0..n-1). The 1 x m result is reshaped to length m.
      if (left_mul && expr.getDim(0)==v.length) {
        int[] subi = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = 0;
          } 
          return __arr;
        }}.apply(mnnz);
        int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = __i;
          } 
          return __arr;
        }}.apply(mnnz);
        return new ExprReshape(new int[] { expr.getDim(1) }, new ExprMulLeft(dimk,dimj, subi, subj, cof, expr));
      } else if (left_mul && expr.getDim(0)==1) {
        int[] subi = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = __i;
          } 
          return __arr;
        }}.apply(mnnz);
        int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = 0;
          } 
          return __arr;
        }}.apply(mnnz);
        return new ExprMulLeft(dimi,dimk, subi, subj, cof, expr,1);
      } else if (!left_mul && expr.getDim(1)==v.length) {
        int[] subi = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = __i;
          } 
          return __arr;
        }}.apply(mnnz);
        int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = 0;
          } 
          return __arr;
        }}.apply(mnnz);
        return new ExprReshape(new int[]{ expr.getDim(0) }, new ExprMulRight(dimi,dimk, subi, subj, cof, expr));
      } else if (!left_mul && expr.getDim(1)==1) {
        int[] subi = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = 0;
          } 
          return __arr;
        }}.apply(mnnz);
        int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
          final int __start = 0;
          final int __end = __m;
          final int __len = (__start < __end) ?(__end-__start):0;
          final int __arr[] = new int[__len];
          int __idx = 0; 
          for (int __i=__start; __i<__end; ++__i) {
             __arr[__idx++] = __i;
          } 
          return __arr;
        }}.apply(mnnz);
        return new ExprMulRight(dimk,dimj, subi, subj, cof, expr, 1);
      } else {
        throw new DimensionError("Mismatching operand shapes");
      }
    } else throw new DimensionError("Invalid operand dimensions");
  }

  /**
   * Expands a dense 2-D array to full triplets in row-major order; index i maps to row i/dimk and
   * column i%dimk, so index 4 of a 2x3 array is (1,1). Zero entries are kept.
   */
  private static Expression mul(boolean left_mul, double[][] mat, Expression expr) {
    int dimi = mat.length;
    int dimk = mat[0].length;
    int[] subi = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = dimi*dimk;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = __i/dimk;
      } 
      return __arr;
    }}.apply(mat.length*mat[0].length);
    int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = dimi*dimk;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = __i%dimk;
      } 
      return __arr;
    }}.apply(mat.length*mat[0].length);
    double[] cof  = new java.util.function.Function<Integer,double[] >() { public double [] apply(Integer __m) {
      final int __start = 0;
      final int __end = dimi*dimk;
      final int __len = (__start < __end) ?(__end-__start):0;
      final double __arr[] = new double[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = mat[__i/dimk][__i%dimk];
      } 
      return __arr;
    }}.apply(mat.length*mat[0].length);

    int ei_size = (int)expr.getSize();
    int[] ei_shape = expr.getShape();

    // For a scalar expression, the side does not matter; the result is the matrix scaled by the
    // expression.
    if (ei_shape.length == 0) {
      return new ExprScalarMul(dimi,dimk, subi, subj, cof, expr, 1);
    } else if (left_mul) {
      // A 1-D operand of length n is used as an n x 1 column, and the rows x 1 result is reshaped
      // back to a vector of mat.length.
      if (ei_shape.length==1) {
        // result reshape is OK
        return new ExprReshape(
            new int[] {mat.length},
            new ExprMulLeft(dimi,dimk, subi, subj, cof, new ExprReshape(new int[]{ei_shape[0],1},expr)));
      } else if (ei_shape.length==2) {
        // A 2-D operand is multiplied directly; the node is given the matrix size and triplets.
        return new ExprMulLeft(dimi,dimk, subi, subj, cof, expr);
      } else {
        throw new DimensionError("Mismatching operand shapes");
      }
    } else {
      // On the right, a 1-D operand becomes a 1 x n row, and the 1 x columns result is reshaped to
      // a vector of mat[0].length.
      if (ei_shape.length==1) {
        // result reshape is OK
        return new ExprReshape(
            new int[] { mat[0].length },
            new ExprMulRight(dimi,dimk, subi, subj, cof, new ExprReshape(new int[]{1,ei_shape[0]},expr)));
      } else if (ei_shape.length==2) {
        // A 2-D operand is multiplied directly, with the matrix on the right.
        return new ExprMulRight(dimi,dimk, subi, subj, cof, expr);
      } else {
        throw new DimensionError("Mismatching operand shapes");
      }
    }
  }

  /**
   * Same dispatch as the dense-array overload, but with the nonzero triplets of a Matrix; the
   * first array filled is the row index.
   */
  private static Expression mul(boolean left_mul, Matrix mat, Expression expr) {
    long lenx = mat.numNonzeros();
    int[] subi = new int[(int)lenx];
    int[] subj = new int[(int)lenx];
    double[] cof = new double[(int)lenx];
    int mdimi = mat.numRows();
    int mdimj = mat.numColumns();
    mat.getDataAsTriplets(subi, subj, cof);
    // A scalar expression scales the whole matrix.
    if (expr.getND()==0) {
      return new ExprScalarMul(mdimi,mdimj, subi,subj,cof, expr);
    } else if (expr.getND()==1) {
      // 1-D operands are wrapped as a column (left) or a row (right) and the result is flattened
      // back, as in the dense case.
      int[] shape1cat1 = expr.getShape();
      if(left_mul)
        return new ExprReshape(
            new int[] { mdimi },
            new ExprMulLeft(mdimi,mdimj,subi,subj,cof,new ExprReshape(new int[]{shape1cat1[0],1},expr))
            );
      else
        return new ExprReshape(
            new int[] { mdimj },
            new ExprMulRight(mdimi,mdimj,subi,subj,cof,new ExprReshape(new int[]{1,shape1cat1[0]},expr))
            );
    } else if (expr.getND()==2) {
      // 2-D operands are multiplied directly, with no reshape on either side.
      if(left_mul)
        return new ExprMulLeft(mdimi,mdimj, subi, subj, cof, expr);
      else
        return new ExprMulRight(mdimi,mdimj, subi, subj, cof, expr);
    }
    // Reached only for three or more dimensions.
    throw new DimensionError("Mismatching dimensions for multiplication");
  }
  /**
   * Variable-specific product that builds ExprMulVar nodes instead of going through asExpr.
   */
  public static Expression mul(Variable x, Matrix mat)
  {
    int mdimi = mat.numRows();
    int mdimj = mat.numColumns();
    double[] cof = new double[(int)mat.numNonzeros()];
    int[] subi   = new int[(int)mat.numNonzeros()];
    int[] subj   = new int[(int)mat.numNonzeros()];
    // The first array filled is stored in the local named subj and passed as the helper's subi
    // argument, so row indexes still arrive as subi.
    mat.getDataAsTriplets(subj, subi, cof);

    // false puts the matrix on the right of x.
    return mul(false,mdimi, mdimj, subj, subi, cof, x);
  }

  /**
   * Same triplet handling as the previous overload, with the matrix on the left.
   */
  public static Expression mul(Matrix mat, Variable x)
  {
    int mdimi = mat.numRows();
    int mdimj = mat.numColumns();
    double[] cof = new double[(int)mat.numNonzeros()];
    int[] subi   = new int[(int)mat.numNonzeros()];
    int[] subj   = new int[(int)mat.numNonzeros()];
    mat.getDataAsTriplets(subj, subi, cof);

    // true puts the matrix on the left of x.
    return mul(true,mdimi, mdimj, subj, subi, cof, x);
  }


  /**
   * Chooses the node by the variable's rank: scalar, vector (reshaped around the product) or
   * matrix.
   */
  private static Expression mul(boolean left_mul, int mdimi, int mdimj,
                                int[] subi, int[] subj, double[] cof,
                                Variable x
                                )
  {
    // A scalar variable times a matrix gives a matrix of the same size, scaled by the variable.
    int nd = x.getND();
    if(nd == 0)
      return new ExprMulScalarVar(mdimi,mdimj,subi,subj,cof,x);
    else if(nd == 1)
    {
      // We can re-organize to multiplying ND by (mdimi,mdimj)
      int[] vshape = x.getShape();
      // A length-n variable is reshaped to n x 1 (matrix on the left) or 1 x n (matrix on the
      // right), and the product is flattened back. For example, a 3x4 matrix times a length-4
      // variable gives 3x1, reshaped to {3}.
      return new ExprReshape(new int[] { left_mul ? mdimi : mdimj },
                             new ExprMulVar(left_mul,mdimi,mdimj,
                                            subi,subj,cof,
                                            Var.reshape(x,
                                                        left_mul ? new int[] {vshape[0],1} : new int[] {1,vshape[0]}
                                             )
                             )
      );
    }
    else
      return new ExprMulVar(left_mul,mdimi,mdimj,subi,subj,cof,x);
  }
  
  /**
   * Inner product with a matrix: each value is paired with a row-major position of the expression,
   * and ExprInner combines them.
   */
  public static Expression dot(Expression expr,Matrix mat) {
    int nnz = (int)mat.numNonzeros();
    long[] inst;
    double[] cof;
    // A sparse matrix gives position row*numColumns+column per nonzero; the first array filled is
    // the row.
    if (mat.isSparse()) {
      int [] subi = new int[(int)mat.numNonzeros()];
      int [] subj = new int[(int)mat.numNonzeros()];
      cof = new double[(int)mat.numNonzeros()];
      final int dim0 = mat.numColumns();
      mat.getDataAsTriplets(subi, subj, cof);
      inst = new long[subi.length];
      for(int i = 0; i < inst.length; ++i)
        inst[i] = subi[i]*dim0+subj[i];
    } else {
      // A dense matrix gives positions 0..nnz-1 in the order getDataAsArray returns its values.
      inst = new java.util.function.Function<Integer,long[] >() { public long [] apply(Integer __m) {
        final long __start = 0L;
        final long __end = __m;
        final long __len = (__start < __end) ?(__end-__start):0;
        final long __arr[] = new long[(int)__len];
        int __idx = 0; 
        for (long __i=__start; __i<__end; ++__i) {
           __arr[__idx++] = __i;
        } 
        return __arr;
      }}.apply(nnz);
      cof = mat.getDataAsArray();
    }
    return new ExprInner(expr,inst,cof);     
  }

  /**
   * Pairs every entry of a dense 2-D array with its row-major position; for a 2x3 array, position
   * 4 takes v[1][1].
   */
  public static Expression dot(Expression expr, double[][] v)
  {
    long[] inst = new java.util.function.Function<Integer,long[] >() { public long [] apply(Integer __m) {
      final int __start = 0;
      final int __end = v.length*v[0].length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final long __arr[] = new long[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = __i;
      } 
      return __arr;
    }}.apply(v.length*v[0].length);
    double[] cof  = new java.util.function.Function<Integer,double[] >() { public double [] apply(Integer __m) {
      final int __start = 0;
      final int __end = v.length*v[0].length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final double __arr[] = new double[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = v[__i/v[0].length][__i%v[0].length];
      } 
      return __arr;
    }}.apply(v.length*v[0].length);
    return new ExprInner(expr,inst,cof);
  }

  /**
   * The sparse array already supplies positions and values.
   */
  public static Expression dot(Expression expr, NDSparseArray ndv) { return new ExprInner(expr,ndv.inst,ndv.cof); }

  /**
   * When the expression has more than one dimension but only one of them exceeds 1 (for example
   * 1x5 against a length-5 vector), it is flattened before the inner product.
   */
  public static Expression dot(Expression expr, double[] v) {
    int ei_size = (int)expr.getSize();
    int[] ei_shape = expr.getShape();
    if (ei_size == v.length && ei_shape.length > 1) {
      int ndim = 0;
      for (int i = 0; i < ei_shape.length; ++i) if (ei_shape[i]>1) ++ndim;
      // Two or more dimensions above 1 (for example 2x3 against a length-6 vector) are rejected
      // rather than flattened.
      if (ndim>1) throw new DimensionError("Mismatching operand shapes");
      int[] new_shape = { (int)expr.getSize() };
      return new ExprInner(new ExprReshape(new_shape,expr),v);
    }
    // All other cases, including a 1-D expression, go to ExprInner unchanged.
    return new ExprInner(expr,v);
  }

  /**
   * The dot product is symmetric, so the arguments are swapped and forwarded.
   */
  public static Expression dot(Matrix mat, Expression expr) { return dot(expr,mat); }

  public static Expression dot(NDSparseArray sv, Expression expr) {
    return dot(expr,sv);
  }

  public static Expression dot(double[][] mat, Expression expr) {
    return dot(expr,mat);
  }

  public static Expression dot(double[] vec, Expression expr) {
    return dot(expr,vec);
  }

  /**
   * Outer product vec times expr, with shape vec.length x n; the expression must be 1-D and of the
   * same length as vec.
   */
  public static Expression outer(double[] vec, Expression expr) {
    int[] eshape = expr.getShape();
    if (eshape.length!=1) throw new DimensionError("Arguments must be one-dimensional");
    if (eshape[0]!=vec.length) throw new DimensionError("Argument lengths do not match");
    // Evaluates the expression now, so the result is built from its flat arrays.
    FlatExpr eval = expr.eval();
    // Every vec entry is used, so its positions are simply 0..n-1.
    int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = vec.length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = __i;
      } 
      return __arr;
    }}.apply(vec.length);
    // true places vec along the rows of the result.
    return outer_(eval.shape[0],eval.ptrb,eval.subj,eval.cof,eval.bfix,eval.inst,vec,subj,vec.length, true);
  }

  /**
   * Only the rank of expr is checked here; its length is not compared with vec.
   */
  public static Expression outer(Expression expr, double[] vec) {
    if (expr.getND()!=1 || expr.getND()!=1) throw new DimensionError("Arguments must be one-dimensional");
    FlatExpr eval = expr.eval();
    int[] subj = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = vec.length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = __i;
      } 
      return __arr;
    }}.apply(vec.length);
    // false places vec along the columns, giving a result of shape n x vec.length.
    return outer_(eval.shape[0],eval.ptrb,eval.subj,eval.cof,eval.bfix,eval.inst,vec,subj,vec.length, false);
  }


  /**
   * Outer product of a one-column matrix with a vector variable of shape n or n x 1.
   */
  public static Expression outer(Matrix mat, Variable x) {
    int[] xshape = x.getShape();
    if (xshape.length != 1 && !(xshape.length == 2 && xshape[1]==1)) throw new DimensionError("Variable argument must be one-dimensional");
    if (mat.dimj!=1) throw new DimensionError("Constant matrix must be a column-vector");

    // A dense column passes all its values with veclen equal to their count, which selects the
    // dense path in outer_.
    if (mat instanceof DenseMatrix) {
      DenseMatrix dm = (DenseMatrix)mat;
      return outer_(x,xshape[0],dm.data,null,dm.data.length, true);
    } else {
      // A sparse column passes only its nonzeros, with their row positions in subj and
      // veclen=dimi. For example, a 5x1 column with nonzeros at rows 1 and 3 gives two values,
      // subk {1,3} and veclen 5, which selects the sparse path.
      double[] val = new double[(int)mat.numNonzeros()];
      int[] subj = new int[(int)mat.numNonzeros()];
      int[] subk  = new int[(int)mat.numNonzeros()];
      mat.getDataAsTriplets(subj, subk, val);
      return outer_(x,xshape[0],val,subj,mat.dimi, true);
    }
  }

  /**
   * Same as the previous method, with the variable on the left, so vec runs along the columns.
   */
  public static Expression outer(Variable x, Matrix mat) {
    int[] xshape = x.getShape();
    if (x.getND()!=1 && !(x.getND() == 2 && xshape[1]==1)) throw new DimensionError("Variable argument must be one-dimensional");
    if (mat.dimj!=1) throw new DimensionError("Constant matrix must be a column-vector");

    if (mat instanceof DenseMatrix) {
      DenseMatrix dm = (DenseMatrix)mat;
      return outer_(x,xshape[0],dm.data,null,dm.data.length, false);
    } else {
      double[] val = new double[(int)mat.numNonzeros()];
      int[] subj = new int[(int)mat.numNonzeros()];
      int[] subk  = new int[(int)mat.numNonzeros()];
      mat.getDataAsTriplets(subj, subk, val);
      return outer_(x,x.getShape()[0],val,subj,mat.dimi, false);
    }
  }


  /**
   * A dense vector has an entry at every position, so no position array is needed.
   */
  public static Expression outer(double[] vec, Variable x) {
    int[] xshape = x.getShape();
    if (x.getND()!=1 && !(x.getND() == 2 && xshape[1]==1)) throw new DimensionError("Variable argument must be one-dimensional");
    return outer_(x,xshape[0],vec,null,vec.length,true);
  }

  /**
   * Dense vector on the right of the variable, giving shape xdim x vec.length.
   */
  public static Expression outer(Variable x, double[] vec) {
    int[] xshape = x.getShape();
    if (x.getND()!=1 && !(x.getND() == 2 && xshape[1]==1)) throw new DimensionError("Variable argument must be one-dimensional");
    return outer_(x,xshape[0],vec,null,vec.length,false);
  }

  /**
   * Builds the outer product of a variable and a constant vector directly as flat arrays; vleft
   * gives shape veclen x xdim, otherwise xdim x veclen.
   */
  private static Expression outer_(Variable x, int xdim, double[] vec, int[] subk, int veclen, boolean vleft) {
    int[] res_shape;
    if (vleft) res_shape = Set.make(veclen,xdim);
    else res_shape = Set.make(xdim,veclen);

    // inst is needed only when vec holds a subset of the veclen positions.
    long[] inst = (veclen == vec.length) ? null : new long[xdim*vec.length];
    // x.inst fills, for each of x's instances, its position (xsp) and its native index (xni).
    long[] xsp = new long[x.numInst()], xni = new long[x.numInst()], nat = new long[xdim];
    x.inst(0,xsp,0,xni);
    // nat maps a position within x to its native variable index, which becomes a term's subj.
    for (int k = 0; k < xni.length; ++k) nat[(int)xsp[k]] = xni[k];
    // Each element gets a bfix of 0.0, since the product has no constant part.
    double[] negb = new double[vec.length*xdim];
    double[] cof  = new double[vec.length*xdim];
    long[] subj = new long[vec.length*xdim];
    long[] ptrb = new long[vec.length*xdim+1];


    // Each result element is a single term, coefficient times one entry of x, so ptrb advances by
    // exactly one per element. The subj entries are the native indexes of x's elements.
    if (veclen == vec.length) {
      // all elements are non-zero, optimized version
      long z=0;
      // Dense, vec on the left: rows follow vec and columns follow x. For vec {2,3} and xdim 2,
      // the elements are 2·x0, 2·x1, 3·x0, 3·x1, and ptrb is {0,1,2,3,4}.
      if (vleft) {
        for (int i = 0; i < veclen; ++i)
          for (int j = 0; j < xdim; ++j) {
            ptrb[(int)(z+1)] = z+1;
            subj[(int)z] = nat[j]; cof[(int)z] = vec[i]; ++z;
          }
      } else {
        // Dense, vec on the right: rows follow x and columns follow vec, so the loop order is
        // swapped to keep the elements in row-major order.
        for (int j = 0; j < xdim; ++j)
          for (int i = 0; i < veclen; ++i) {
            ptrb[(int)(z+1)] = z+1;
            subj[(int)z] = nat[j]; cof[(int)z] = vec[i]; ++z;
          }
      }
    } else {
      // only some of the elements are non-zero, subk holds their positions
      long z=0;
      // Sparse, vec on the left: the row is subk[jj], so the position is subk[jj]*xdim+i.
      if (vleft) {
        for (int jj = 0; jj < vec.length; ++jj)
          for (int i = 0; i < xdim; ++i) {
            ptrb[(int)(z+1)] = z+1;
            subj[(int)z] = nat[i]; cof[(int)z] = vec[jj]; inst[(int)z] = subk[jj]*xdim+i; ++z;
          }
      } else {
        // Sparse, vec on the right: the column is subk[jj], so the position is i*veclen+subk[jj].
        for (int i = 0; i < xdim; ++i)
          for (int jj = 0; jj < vec.length; ++jj) {
            ptrb[(int)(z+1)] = z+1;
            subj[(int)z] = nat[i]; cof[(int)z] = vec[jj]; inst[(int)z] = i*veclen+subk[jj]; ++z;
          }
      }


    }

    // Uses the public constructor, so the arrays are copied and the pointers and positions are
    // checked.
    return new Expr(ptrb,subj,cof,negb,res_shape,inst);
  }


  /**
   * Outer product of an evaluated expression X (dimi positions, given by its ptrb, subj, cof,
   * negb_ and inst_) with a constant vector whose entries sit at positions subk out of veclen.
   */
  private static Expression outer_(int dimi, long[] ptrb, long[] subj, double[] cof, double[] negb_, long[] inst_, double[] vec, int[] subk, int veclen, boolean vleft) {
    int[] res_shape;
    if (vleft) res_shape = Set.make(veclen,dimi);
    else res_shape = Set.make(dimi,veclen);

    // A dense operand carries no sparsity index: its elements are 0..n-1.
    if (inst_ == null) inst_ = Tools.range((long)(ptrb.length-1));
    // nnz is the number of result elements (one per pair of vec entry and stored X element); knnz
    // is the number of result terms.
    int nnz = vec.length * inst_.length;
    int knnz = vec.length * subj.length;
    long[] inst = new long[nnz];
    // The bfix result exists only if X has one.
    double[] negb = (null == negb_) ? null : new double[nnz];
    double[] cof2     = new double[knnz];
    long[] subj2 = new long[knnz];
    long[] ptrb2 = new long[nnz+1];
    // number of nonzeros in X
    int nnzX = (int)ptrb[ptrb.length-1];

    // vec on the right: result element (X row inst_[colx], column subk[j]) copies X element colx's
    // terms scaled by vec[j]. The outer loop over X keeps the positions increasing; for example, X
    // at {0,2} with veclen 3 gives 0,1,2,6,7,8.
    if (!vleft) {
      // Here each row of X is repeated once per element of vec and scaled by it
      long coli = 0L;
      long jptr = 0L;
      for (int colx = 0; colx < inst_.length; ++colx) {
        long nz_count = ptrb[colx+1]-ptrb[colx];
        for (int j = 0; j < vec.length; ++j) {
          inst[(int)coli]          = inst_[colx]*veclen+subk[j];
          // Each result element has the same term count as its X element, so ptrb2 grows by
          // nz_count.
          ptrb2[(int)(coli+1)]     = ptrb2[(int)coli]+nz_count;
          ++coli;
          for (long lptr = ptrb[colx]; lptr < ptrb[colx+1]; ++lptr)
          {                    
            subj2[(int)jptr]  = subj[(int)lptr];
            cof2[(int)jptr]   = cof[(int)lptr]*vec[j];
            ++jptr;
          }
        }
      }
      // Follows the same loop order as above, so negb[ndx] lines up with result element ndx.
      if (negb != null) {
        int ndx=0;
        for (int colx = 0; colx < inst_.length; ++colx)
          for (int j = 0; j < vec.length; ++j, ++ndx) {                    
            negb[ndx]       = vec[j] * negb_[colx];
          }
      }
    } else {
      // Here M_row[jvec] = vec[jvec] * X
      // and nnz(M) = nnz(X) * vec.length.
      long offset = 0L;
      long coli = 0L;
      // vec on the left: each vec entry produces a full scaled copy of X, forming one row of the
      // result.
      for (int jvec = 0; jvec < vec.length; ++jvec) {
        double scale = vec[jvec];
        // First we copy X and scale it with element jvec
        Tools.arraycopy(subj,0L,subj2,offset,nnzX);
        for (int ptr = 0; ptr < nnzX; ++ptr) {
          cof2[(int)(offset+ptr)] = cof[ptr]*vec[jvec];
        }
        // Then append inst entries matching
        for (int colx = 0; colx < inst_.length; ++colx) {
          long nz_count = ptrb[colx+1]-ptrb[colx];
          // The row is subk[jvec], so the position is subk[jvec]*dimi+inst_[colx]; for example,
          // dimi 4, X at {1,3} and subk {0,2} give 1, 3, 9 and 11.
          inst[(int)coli]          = subk[jvec]*dimi + inst_[colx];
          ptrb2[(int)(coli+1)]     = ptrb2[(int)coli] + nz_count;
          ++coli;
        }
        // The next copy of X goes after this block of nnzX terms.
        offset += (long)nnzX;
      }

      // Loops over vec first, then X, matching the order in which the elements were created.
      if (negb != null) {
        int ndx=0;
        for (int j = 0; j < vec.length; ++j) {
          double scale = vec[j];
          for (int colx = 0; colx < inst_.length; ++colx, ++ndx) {
            negb[ndx]       = negb_[colx] * scale;
          }
        }
      }

    }


    // Passes through the checking public constructor, which also copies the arrays.
    return new Expr(ptrb2,subj2,cof2,negb,res_shape,inst);
  }

  /* **********************************************************************
   * STACKS
   * **********************************************************************/

  public static Expression stack(Expression[][] exprs) {
    // All nulls are rejected before any node is built, so a bad grid fails without partial work.
    if (exprs == null) throw new NullPointerException("Argument exprs may not be null");
    for (Expression[] eii : exprs) {
      if (eii==null) throw new NullPointerException("Arguments for stack may not be null");
      for(Expression ei : eii)
        if (ei==null) throw new NullPointerException("Arguments for stack may not be null");
    }
    // Each row of the grid is stacked along axis 1 (side by side).
    Expression[] vstacked = new java.util.function.Function<Integer,Expression[] >() { public Expression [] apply(Integer __m) {
      final int __start = 0;
      final int __end = exprs.length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final Expression __arr[] = new Expression[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = stack_(exprs[__i],1);
      } 
      return __arr;
    }}.apply(exprs.length);

    // The stacked rows are then stacked along axis 0, so a 2x2 grid of blocks forms one block
    // matrix.
    return stack_(vstacked,0);
  }


  /**
   * Each double becomes a scalar constant; promote reshapes scalars to shape {1} when they are
   * stacked with vectors.
   */
  public static Expression vstack(double e1, double e2, double e3) { return stack_(new Expression[] { constTerm(e1),constTerm(e2), constTerm(e3) },0); }
  public static Expression vstack(double e1, double e2, Expression e3) { return stack_(new Expression[] { constTerm(e1),constTerm(e2),e3 },0); }
  public static Expression vstack(double e1, Expression e2, double e3) { return stack_(new Expression[] { constTerm(e1),e2, constTerm(e3) },0); }
  public static Expression vstack(double e1, Expression e2, Expression e3) { return stack_(new Expression[] { constTerm(e1),e2,e3 },0); }
  public static Expression vstack(Expression e1, double e2, double e3) { return stack_(new Expression[] { e1, constTerm(e2), constTerm(e3) },0); }
  public static Expression vstack(Expression e1, double e2, Expression e3) { return stack_(new Expression[] { e1, constTerm(e2) ,e3 },0); }
  public static Expression vstack(Expression e1, Expression e2, double e3) { return stack_(new Expression[] { e1,e2, constTerm(e3) },0); }

  /**
   * Stacks along axis 0; a single-element list would be returned as is.
   */
  public static Expression vstack(Expression e1, Expression e2, Expression e3) { return stack_(new Expression[] { e1,e2,e3 },0); }
  public static Expression vstack(double e1, Expression e2) { return stack_(new Expression[] { constTerm(e1),e2 },0); }
  public static Expression vstack(Expression e1, double e2) { return stack_(new Expression[] { e1, constTerm(e2) },0); }
  public static Expression vstack(Expression e1, Expression e2) { return stack_(new Expression[] { e1,e2 },0); }
  /**
   * Every entry is checked for null before stacking.
   */
  public static Expression vstack(Expression[] exprs) {
    if (exprs == null) throw new NullPointerException("Argument exprs may not be null");
    for (Expression e : exprs) {
      if (e==null) throw new NullPointerException("Arguments for vstack may not be null");
    }
    return stack_(exprs,0);
  }

  /**
   * Checks its three arguments for null before stacking along axis 1.
   */
  public static Expression hstack(Expression e1, Expression e2, Expression e3) { 
    if (e1==null || e2==null || e3==null) 
      throw new NullPointerException("Arguments e1, e2 and e3 may not be null");
    return stack_(new Expression[] { e1,e2,e3 },1);
  }
  /**
   * Doubles become scalar constants, which promote pads to shape {1} before they are stacked with
   * 1-D operands.
   */
  public static Expression hstack(Expression e1, Expression e2, double e3) { return stack_(new Expression[] { e1,e2, constTerm(e3) },1); }
  public static Expression hstack(Expression e1, double e2, Expression e3) { return stack_(new Expression[] { e1, constTerm(e2) ,e3 },1); }
  public static Expression hstack(Expression e1, double e2, double e3) { return stack_(new Expression[] { e1, constTerm(e2), constTerm(e3) },1); }
  public static Expression hstack(double e1, Expression e2, Expression e3) { return stack_(new Expression[] { constTerm(e1),e2,e3 },1); }
  public static Expression hstack(double e1, Expression e2, double e3) { return stack_(new Expression[] { constTerm(e1),e2, constTerm(e3) },1); }
  public static Expression hstack(double e1, double e2, Expression e3) { return stack_(new Expression[] { constTerm(e1),constTerm(e2),e3 },1); }

  public static Expression hstack(double e1, Expression e2) { return stack_(new Expression[] { constTerm(e1),e2 },1); }
  public static Expression hstack(Expression e1, double e2) { return stack_(new Expression[] { e1, constTerm(e2) },1); }
  public static Expression hstack(Expression e1, Expression e2) { return stack_(new Expression[] { e1,e2 },1); }
  public static Expression hstack(Expression[] exprs) {
    if (exprs == null) throw new NullPointerException("Argument exprs may not be null");
    for (Expression e : exprs) {
      if (e==null) throw new NullPointerException("Arguments for hstack may not be null");
    }
    return stack_(exprs,1);
  }

  /**
   * General stack along any axis; these overloads do no null checks themselves.
   */
  public static Expression stack(int axis, Expression e1, Expression e2, Expression e3) { return  stack_(new Expression[] { e1,e2,e3 },axis); }
  public static Expression stack(int axis, Expression e1, Expression e2, double e3) { return  stack_(new Expression[] { e1,e2,constTerm(e3) },axis); }
  public static Expression stack(int axis, Expression e1, double e2, Expression e3) { return  stack_(new Expression[] { e1,constTerm(e2),e3 },axis); }
  public static Expression stack(int axis, Expression e1, double e2, double e3) { return  stack_(new Expression[] { e1,constTerm(e2),constTerm(e3) },axis); }
  public static Expression stack(int axis, double e1, Expression e2, Expression e3) { return  stack_(new Expression[] { constTerm(e1),e2,e3 },axis); }
  public static Expression stack(int axis, double e1, Expression e2, double e3) { return  stack_(new Expression[] { constTerm(e1),e2,constTerm(e3) },axis); }
  public static Expression stack(int axis, double e1, double e2, Expression e3) { return  stack_(new Expression[] { constTerm(e1),constTerm(e2),e3 },axis); }

  public static Expression stack(int axis, double e1, Expression e2) { return  stack_(new Expression[] { constTerm(e1),e2 },axis); }
  public static Expression stack(int axis, Expression e1, double e2) { return  stack_(new Expression[] { e1,constTerm(e2) },axis); }
  public static Expression stack(int axis, Expression e1, Expression e2) { return  stack_(new Expression[] { e1,e2 },axis); }
  /**
   * Passes the array to stack_ as is.
   */
  public static Expression stack(int axis, Expression[] exprs) { return  stack_(exprs,axis); }

  /**
   * A single operand is returned itself, with no ExprStack and no promotion.
   */
  private static Expression stack_(Expression[] exprs, int axis) {
    if (exprs.length==1) return exprs[0];
    else {
      return new ExprStack(promote(exprs,axis),axis);
    }
  }

  /**
   * Pads operands with trailing 1-dimensions up to a common rank, which is at least the stacking
   * axis. For example, shapes {3} and {3,2} on axis 1 become {3,1} and {3,2}, and 1-D operands on
   * axis 2 become n x 1.
   */
  private static Expression[] promote(Expression[] exprs, int axis) {
    int dp = axis;
    int[] ei_nd_vec = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = exprs.length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = exprs[__i].getND();
      } 
      return __arr;
    }}.apply(exprs.length);

    int nd_min = ei_nd_vec[0];
    int nd_max = ei_nd_vec[0];

    for (int i = 1; i < ei_nd_vec.length; ++i) {
      if (ei_nd_vec[i]<nd_min) nd_min = ei_nd_vec[i];
      if (ei_nd_vec[i]>nd_max) nd_max = ei_nd_vec[i];
    }
    // Raising the target rank to the axis lets stacking build a new trailing dimension.
    if (nd_max < dp) nd_max = dp;
    // If all ranks already equal the target rank, the original array is returned unchanged.
    if (nd_min < nd_max) {
      // promote to a common number of dimensions
      Expression[] newexprs = new Expression[exprs.length];
      int[] temp_shape = new int[nd_max];
      for (int i = 0; i < exprs.length; ++i) {
        if (exprs[i].getND()==nd_max) {
          newexprs[i] = exprs[i];
        } else {
          int[] shape = exprs[i].getShape();
          for (int k = 0; k < shape.length; ++k) {
            temp_shape[k] = shape[k];
          }
          for (int k = shape.length; k<nd_max; ++k)    
            temp_shape[k] = 1;
          newexprs[i] = new ExprReshape(temp_shape,exprs[i]);
        }
      }
      return newexprs;
    }
    return exprs;
  }

  /**
   * Stacks rep references to the same expression along axis; rep=1 returns e itself through
   * stack_.
   */
  public static Expression repeat(Expression e, int rep, int axis) {
    if (rep <= 0) throw new DimensionError("Cannot repeat Expression 0 or less times");
    Expression arr[] = new java.util.function.Function<Integer,Expression[] >() { public Expression [] apply(Integer __m) {
      final int __start = 0;
      final int __end = rep;
      final int __len = (__start < __end) ?(__end-__start):0;
      final Expression __arr[] = new Expression[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = e;
      } 
      return __arr;
    }}.apply(rep);

    return stack_(arr,axis);
  }

  /* ***********************************************************************
   * Operations on two expressions.
   * ***********************************************************************/

  public static Expression add(Expression[] W) { 
    // Plain sum as a weighted sum with a weight of 1.0 per operand.
    return new ExprWSum(W, new java.util.function.Function<Integer,double[] >() { public double [] apply(Integer __m) {
      final int __start = 0;
      final int __end = W.length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final double __arr[] = new double[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = 1.0;
      } 
      return __arr;
    }}.apply(W.length));
  }
  
  /**
   * Sums variables by building the flat arrays directly: each element gets one term per variable
   * instance at that position, each with coefficient 1.
   */
  public static Expression add(Variable[] vs) {
    if (vs==null) 
      throw new NullPointerException("Argument vs may not be null");

    // No variables gives a valid empty 1-D expression of length 0.
    if (vs.length==0) {
      return new Expr(
          new long[]{0},
          new long[0],
          new double[0],
          null,
          Set.make(0),
          new long[0], 
          1);
    } else if (vs.length>0 && vs[0] == null) {
      throw new NullPointerException("Argument vs may contain null");
    }

    // The rank is the largest ND among the variables.
    int nd = vs[0].getND();
    for(int i = 1; i < vs.length; ++i) {
      if (nd < vs[i].getND()) nd = vs[i].getND();
    }
    // Expand shapes
    int[][] vshapes = new int[vs.length][nd];
    // Pads each shape with trailing 1s up to the common rank, so shapes {3} and {3,1} match but
    // {3} and {1,3} do not.
    for (int i = 0; i < vs.length; ++i) {
      int[] sh_i = vs[i].getShape();
      for (int j =0; j < sh_i.length; ++j)
        vshapes[i][j] = sh_i[j];
      for (int j = sh_i.length; j < nd; ++j)
        vshapes[i][j] = 1;
    }

    for (int i = 1; i < vshapes.length; ++i)
      for (int j = 0; j < nd; ++j)
        if (vshapes[0][j]!=vshapes[i][j]) throw new DimensionError("Mismatching operand dimensions");

    int[] shape = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = __m;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = vshapes[0][__i];
      } 
      return __arr;
    }}.apply(nd);

    // Total number of elements, computed in int.
    int size = 1;
    for(int i = 0; i < nd; ++i) size *= shape[i];

    long[] inst;
    double[] cof;
    long[] subj;
    long[] ptrb  = new long[size+1];

    // 1. Allocate subj array
    int i1 = 0, nnz = 0, pnnz = 0;
    // nnz counts all instances for subj; pnnz is the largest single count and sizes the scratch
    // buffers.
    for(int i=0; i < vs.length;++i) { int vi_nnz = vs[i].numInst(); nnz += vi_nnz; pnnz = (pnnz > vi_nnz) ? pnnz : vi_nnz; }
    subj = new long[nnz];
    // 2. Allocate cof
    cof  = new java.util.function.Function<Integer,double[] >() { public double [] apply(Integer __m) {
      final int __start = 0;
      final int __end = __m;
      final int __len = (__start < __end) ?(__end-__start):0;
      final double __arr[] = new double[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = 1.0;
      } 
      return __arr;
    }}.apply(nnz);

    // Populating

    // A. Allocate temporararies
    long[] tmpsubj = new long[pnnz];
    // Scratch buffers filled by each inst call; they are reused across variables.
    long[] tmpinst = new long[pnnz];

    // B. Populate ptrb
    for(int j=0;j<vs.length;++j)
    {
      // Counting pass: inst writes positions into tmpinst and native indexes into tmpsubj and
      // returns how many it wrote; ptrb[pos+1] counts terms per position.
      int num_vars = vs[j].inst(i1,tmpinst,0,tmpsubj);
      for(int i=0;i<num_vars;++i)
        ++ptrb[(int)(tmpinst[i]+1)];
    }
    // A prefix sum turns the counts into start offsets; counts {2,1} give ptrb {0,2,3}.
    for (int i=0;i<size;++i) 
      ptrb[i+1] += ptrb[i];

    // C. Scan and write
    for(int i=0;i<vs.length;++i)
    {
      // Second pass with the same inst call: each native index is written at its element's current
      // start, which is then moved on.
      int num_vars = vs[i].inst(i1,tmpinst,0,tmpsubj);
      for(int j=0;j<num_vars;++j)
      {
        subj[(int)ptrb[(int)tmpinst[j]]] = tmpsubj[j];
        ++ptrb[(int)tmpinst[j]];
      }
    }
    // D. Shift back
    for(int i=0;i<size;++i) ptrb[size-i] = ptrb[size-i-1];
    // The scan left each ptrb[i] at the next element's start ({2,3,3} in the example); shifting up
    // by one and setting ptrb[0]=0 restores {0,2,3}.
    ptrb[0] = 0;

    // Every position is stored, so no sparsity array is needed.
    inst = null;
    // bfix is all zeros, one entry per element.
    double[] t = new java.util.function.Function<Integer,double[] >() { public double [] apply(Integer __m) {
      final int __start = 0;
      final int __end = __m;
      final int __len = (__start < __end) ?(__end-__start):0;
      final double __arr[] = new double[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = 0.0;
      } 
      return __arr;
    }}.apply(size);
    // Uses the unchecked protected constructor, since the arrays were built consistently above.
    return new Expr(ptrb,subj,cof,t,shape,inst,1);
  }


  /**
   * Weighted sum c1_·e1 + c2_·e2; if the ranks differ, the lower-rank operand is padded with
   * trailing 1s before ExprAdd.
   */
  private static Expression add_(Expression e1, double c1_, Expression e2, double c2_) {
    int nd1 = e1.getND();
    int nd2 = e2.getND();
    if (nd1 == nd2) return new ExprAdd(e1,e2,c1_,c2_);
    else { 
      // nd_min holds the larger of the two ranks, so for shapes {3} and {3,1} the target rank is
      // 2.
      int nd_min = (nd1 > nd2) ? nd1 : nd2;

      int[] shape = new int[nd_min];
      if (nd1 < nd2) {
        int[] shape1 = e1.getShape();
        for (int i = 0; i < nd1; ++i) shape[i] = shape1[i];
        for (int i = nd1; i < nd_min; ++i) shape[i] = 1;
        // e1 has the lower rank and is reshaped, for example {3} to {3,1}.
        return new ExprAdd(new ExprReshape(shape,e1),e2,c1_,c2_);
      } else {
        int[] shape2 = e2.getShape();
        for (int i = 0; i < nd2; ++i) shape[i] = shape2[i];
        for (int i = nd2; i < nd_min; ++i) shape[i] = 1;
        // e2 has the lower rank and is reshaped to match e1.
        return new ExprAdd(e1,new ExprReshape(shape,e2),c1_,c2_);
      }
    }
  }
  /* ************************************************************************
   *                      Convenience function wrappers for add/sub
   *                 Needed to cover all possible signatures of Expr, 
   *                 to cover automatic casts of double -> Expr, 
   *                 array -> Expr, Matrix -> Expr etc.
   * ************************************************************************/ 
  public static Expression add(NDSparseArray v1, Expression e) {
    // The constant is always passed as the second operand; with both weights at 1.0, the order
    // does not change the sum.
    return add_(e,1.0,constTerm(v1),1.0);
  }

  public static Expression add(Expression e, NDSparseArray v1) {
    return add_(e,1.0,constTerm(v1),1.0);
  }

  public static Expression add(Matrix mat, Expression e) {
    // The matrix becomes a rows x columns constant through constTerm(Matrix).
    return add_(e,1.0,constTerm(mat),1.0);
  }

  public static Expression add(Expression e, Matrix mat) {
    return add_(e,1.0,constTerm(mat),1.0);
  }

  public static Expression add(double f, Expression e) {
    // The scalar is turned into a dense constant of e's full shape before adding.
    return add_(e,1.0,constTerm(e.getShape(),f),1.0);
  }

  public static Expression add(Expression e, double f) {
    return add_(e,1.0,constTerm(e.getShape(),f),1.0);
  }

  public static Expression add(double[][] mat, Expression e) {
    // A 2-D array becomes a dense rows x columns constant.
    return add_(e,1.0,constTerm(mat),1.0);
  }

  public static Expression add(double[] vec, Expression e) {
    // A vector becomes a 1-D constant; a 2-D e would have its rank matched by add_.
    return add_(e,1.0,constTerm(vec),1.0);
  }

  public static Expression add(Expression e, double[][] mat) {
    return add_(e,1.0,constTerm(mat),1.0);
  }

  public static Expression add(Expression e, double[] vec) {
    return add_(e,1.0,constTerm(vec),1.0);
  }

  public static Expression add(Expression e1, Expression e2)
  {
    // Both weights are 1.0.
    return add_(e1,1.0,e2,1.0);
  }

  public static Expression transpose(Expression e)
  {
    // A scalar is its own transpose and is returned unchanged.
    if (e.getND()==0) {
      // do nothing
      return e;
    } else if (e.getND()==1) {
      // A length-n vector becomes a 1 x n row through a reshape, without an ExprTranspose node.
      return new ExprReshape(new int[] {1,e.getDim(0)},e);
    } else if (e.getND()==2) {
      // Only 2-D expressions get a real transpose node.
      return new ExprTranspose(e);
    } else throw new DimensionError("Incorrect number of dimensions for transpose");
  }


  /* ************************************************************************
   *                      Elementwise multiplication
   * ************************************************************************/

  public static Expression mulElm(Matrix mat, Expression e2) { return mulElm_(mat,e2); }
  /**
   * Elementwise products commute, so every overload forwards with the constant first.
   */
  public static Expression mulElm(NDSparseArray ndv, Expression e2) { return mulElm_(ndv,e2); }
  /**
   * A 2-D array is wrapped as a dense Matrix and goes through the matrix path, including the 1-D
   * column promotion.
   */
  public static Expression mulElm(double[][] v, Expression e2) { return mulElm_(Matrix.dense(v),e2); }
  public static Expression mulElm(double[] v, Expression e2) { return mulElm_(v,e2); }

  /**
   * Same as mulElm(mat, e1), with the arguments swapped.
   */
  public static Expression mulElm(Expression e1, Matrix mat) { return mulElm_(mat,e1); }
  public static Expression mulElm(Expression e1, double[][] v) { return mulElm_(Matrix.dense(v),e1); }
  public static Expression mulElm(Expression e1, double[] v) { return mulElm_(v,e1); }
  public static Expression mulElm(Expression e1, NDSparseArray ndv) { return mulElm_(ndv,e1); }

  /* ************************************************************************
   *                      Convenience function wrappers for add/sub
   *                 Needed to cover all possible signatures of Expr, 
   *                 to cover automatic casts of double -> Expr, 
   *                 array -> Expr, Matrix -> Expr etc.
   * ************************************************************************/ 

  public static Expression sub(NDSparseArray v1, Expression e) { return add_(constTerm(v1),1.0,e,-1.0); }
  /**
   * e - v1: the constant gets the negative weight.
   */
  public static Expression sub(Expression e, NDSparseArray v1) { return add_(e,1.0,constTerm(v1),-1.0); }

  /**
   * m - e, using the constant from constTerm(Matrix).
   */
  public static Expression sub(Matrix m, Expression e) { return add_(constTerm(m),1.0,e,-1.0); }
  public static Expression sub(Expression e, Matrix m) { return add_(e,1.0,constTerm(m),-1.0); }

  /**
   * The scalar is broadcast to e's shape as a dense constant, then e is subtracted.
   */
  public static Expression sub(double f, Expression e) { return add_(constTerm(e.getShape(),f),1.0,e,-1.0); }
  /**
   * e minus a constant of the same shape filled with f.
   */
  public static Expression sub(Expression e, double f) { return add_(e,1.0,constTerm(e.getShape(),f),-1.0); }

  /**
   * Dense array minus expression; add_ matches the ranks if they differ.
   */
  public static Expression sub(double[][] mat, Expression e) { return add_(constTerm(mat),1.0,e,-1.0); }
  public static Expression sub(double[] vec, Expression e)   { return add_(constTerm(vec),1.0,e,-1.0); }
  
  /**
   * Expression minus a dense array.
   */
  public static Expression sub(Expression e, double[][] mat) { return add_(e,1.0,constTerm(mat),-1.0); }
  public static Expression sub(Expression e, double[] vec)   { return add_(e,1.0,constTerm(vec),-1.0); }
  
  /**
   * e1 - e2 as weights 1.0 and -1.0.
   */
  public static Expression sub(Expression e1, Expression e2) { return add_(e1,1.0,e2,-1.0); }

  /* ************************************************************************
   *                 getND
   * 
   * ***********************************************************************/

  @Override
  public int getND() { return shape.length; }

  /**
   * Returns a fresh array from Tools.arraycopy, so callers cannot change the stored shape through
   * it.
   */
  @Override
  public int[] getShape() { return Tools.arraycopy(shape); }
  
  /**
   * Pushes this expression's arrays onto ws_ in the layout the copy constructor pops; ps_ and ix_
   * are not used here.
   */
  @Override
  public void eval(WorkStack ws_, WorkStack ps_, WorkStack ix_) {
    // storeexpr takes int row pointers, so each long in ptrb is narrowed to int.
    final int[] ptrb0 = new java.util.function.Function<Integer,int[] >() { public int [] apply(Integer __m) {
      final int __start = 0;
      final int __end = ptrb.length;
      final int __len = (__start < __end) ?(__end-__start):0;
      final int __arr[] = new int[__len];
      int __idx = 0; 
      for (int __i=__start; __i<__end; ++__i) {
         __arr[__idx++] = (int)ptrb[__i];
      } 
      return __arr;
    }}.apply(ptrb.length);

    // bfix and inst are passed as stored; a null inst marks the expression as dense.
    BaseExpression.storeexpr(ws_,shape,ptrb0,inst,subj,cof_v,bfix);
  }
  
  /**
   * Full consistency check of flat data: bfix must be present with one entry per element, and ptrb
   * must start at 0 and never decrease.
   */
  private static void validateData(long[] ptrb, long[] subj, double[] cof, double[] bfix, int[] shape, long[] inst) {
    if (shape==null) throw new ExpressionError("Array 'shape' in expression is null");

    int       last   = ptrb.length-1;
    long      nnz    = ptrb[ptrb.length-1];

    long size = 1L;
    // Product of the dimensions, 1 for a scalar shape.
    for (int d : shape) size *= d;

    if (ptrb.length < 1) throw new ExpressionError("Array 'ptrb' in expression has wrong size");

    if (nnz != subj.length)   throw new ExpressionError("Array 'subj' in expression has wrong size");
    if (nnz != cof.length)    throw new ExpressionError("Array 'cof' in expression has wrong size");

    if (bfix == null || last != bfix.length) throw new ExpressionError("Array 'bfix' in expression has wrong length");
    
    boolean instordered = true;
    // An inst shorter than the shape size means sparse storage and must have one increasing,
    // in-range position per element; otherwise the element count must equal the shape size.
    if (inst != null && inst.length < size) {
      if (inst.length != ptrb.length-1) throw new ExpressionError("Array 'inst' in expression has wrong length");

      if (inst.length > 0) {
        if (inst[0] < 0 || inst[0] >= size) throw new ExpressionError("Array 'inst' contains an invalid index");
        // Each position after the first must lie in [0,size) and exceed the previous one.
        for(int i = 1; i < inst.length; ++i) instordered = instordered && inst[i]>=0 && inst[i]<size && inst[i]>inst[i-1];
        if (!instordered) throw new ExpressionError("Invalid array 'inst'");
      }
    } else {
      if (size != ptrb.length-1L) throw new ExpressionError("Array 'ptrb' in expression has wrong length");
    }

    
    int i = 0, ptr = 0;
    // The first row pointer must be 0, so element 0's terms start at the beginning of subj.
    if (ptrb[0] != 0L)
      throw new ExpressionError("Invalid 'ptrb' argument in expression");

    boolean ordered = true;
    for(i = 0; i < last; ++i)
      ordered = ordered && ptrb[i]<=ptrb[i+1];

    if (!ordered) 
      throw new ExpressionError("Invalid 'ptrb' argument in expression");


  } 

  /**
   * Returns the model of the first variable, or null for a null or empty array.
   */
  private static Model extractModel(Variable[] exprs) {
    return (exprs != null && exprs.length != 0) ? exprs[0].getModel() : null;
  }

} // class Expr
