package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * An object containing the definition of either:
 * <ul>
 * <li>a shape, and/or</li>
 * <li>a sparsity pattern, and/or</li>
 * <li>upper/lower bounds, and/or</li>
 * <li>an integrality requirement on a vector/matrix expression.</li>
 * </ul>
 * 
 * For instance, it can describe the fact that an expression should be non-negative, symmetric, 
 * integral and have a sparsity pattern defined by a lower triangular matrix.
 */
public class Domain {
  /**
   * Product of all entries, accumulated in long so large shapes do not wrap. An empty array gives
   * 1.
   */
  private static long dimsize(int[] a) { long p = 1;for(int v : a) p*=v; return p; }

  /**
   * Same product as dimsize, used for shape sizes in the linear-domain builders.
   */
  private static long prod(int[] a) { long p = 1;for(int v : a) p*=v; return p; }


  /**
   * Builds a range domain from two matrices of equal shape; values of A fill the first bound array
   * passed to RangeDomain and values of B the second.
   */
  private static RangeDomain mkRangedDomain(Matrix A, Matrix B) {
    if (A.dimi != B.dimi || A.dimj != B.dimj)
      throw new DimensionError("Mismatching dimensions in domain");

    // When both are sparse, the result keeps a sparsity pattern equal to the union of both nonzero
    // patterns, so no dense copy of size dimi*dimj is made.
    if (A.isSparse() && B.isSparse()) {
      int[] ai = new int[(int)A.numNonzeros()];
      int[] aj = new int[(int)A.numNonzeros()];
      double[] av = new double[(int)A.numNonzeros()];

      int[] bi = new int[(int)B.numNonzeros()];
      int[] bj = new int[(int)B.numNonzeros()];
      double[] bv = new double[(int)B.numNonzeros()];      

      // The merge below assumes both triplet lists come sorted by row, then column, with no
      // repeated (i,j). Unsorted input would give a wrong union count and misaligned bounds.
      A.getDataAsTriplets(ai, aj, av);
      B.getDataAsTriplets(bi, bj, bv);

      // find the size of the union
      long union = 0;
      int a = 0, b = 0;
      while (a < ai.length && b < bi.length) {
        ++union;
        // Row-major comparison: lower row first, then lower column within the same row.
        if      (ai[a] < bi[b] || (ai[a] == bi[b] && aj[a] < bj[b])) ++a;
        else if (ai[a] > bi[b] || (ai[a] == bi[b] && aj[a] > bj[b])) ++b;
        else {++a;++b;} 
      }

      // Whatever one list has left once the other is exhausted has no match, so each remaining
      // entry adds one to the union.
      union = union + (ai.length-a) + (bi.length-b);
      
      // Each row of subi holds one (row, column) pair, in the same row-major order as the merge.
      int[][] subi = new int[(int)union][2];
      double[] aub = new double[(int)union];
      double[] alb = new double[(int)union];

      // Second pass repeats the same merge and fills entries. A position found only in A gets 0.0
      // for its B value, and one found only in B gets 0.0 for its A value.
      int u = 0;
      a = 0; b = 0;
      while (a < ai.length && b < bi.length) {
        if      (ai[a] < bi[b] || (ai[a] == bi[b] && aj[a] < bj[b])) {
          subi[u][0] = ai[a];
          subi[u][1] = aj[a];
          alb[u] = av[a];
          aub[u] = 0.0;
          ++a; ++u;
        }
        else if (ai[a] > bi[b] || (ai[a] == bi[b] && aj[a] > bj[b])) {
          subi[u][0] = bi[b];
          subi[u][1] = bj[b];
          alb[u] = 0;
          aub[u] = bv[b];
          ++b; ++u;
        }
        else {
          subi[u][0] = ai[a];
          subi[u][1] = aj[a];
          alb[u] = av[a];
          aub[u] = bv[b];
          ++a; ++b; ++u;
        }

      }
      // Tails: at most one of these two loops runs, since the merge stopped when one list ran out.
      while ( a < ai.length ) { 
        subi[u][0] = ai[a];
        subi[u][1] = aj[a];
        alb[u] = av[a];
        aub[u] = 0.0;
        ++a; ++u;
      }
      while ( b < bi.length ) {
        subi[u][0] = bi[b];
        subi[u][1] = bj[b];
        alb[u] = 0;
        aub[u] = bv[b];
        ++b; ++u;
      }
      // The first argument false with explicit per-entry arrays gives one bound pair per union
      // entry; subi carries the sparsity.
      return new RangeDomain(false,
                             alb,
                             aub,
                             new int[] { A.dimi,A.dimj },
                             subi,
                             1);
    }
    else {
      // If either matrix is dense, both are expanded to dense row-major arrays of dimi*dimj
      // entries and no sparsity pattern is passed.
      double[] va, vb;
      // n = dimi*dimj is an int product, so shapes whose element count exceeds the int range wrap
      // around.
      int n = A.dimj*A.dimi;
      if (A.isSparse())      
      {
        // Positions not listed in the triplets stay at Java's default of 0.0.
        va = new double[n];
        int[] ai = new int[(int)A.numNonzeros()];
        int[] aj = new int[(int)A.numNonzeros()];
        double[] av = new double[(int)A.numNonzeros()];

        A.getDataAsTriplets(ai,aj,av);
        // Row-major flat index: element (i,j) goes to i*dimj + j. Example: for dimj = 4, (2,1)
        // lands at 9.
        for (int i = 0; i < ai.length; ++i)
          va[ai[i]*A.dimj + aj[i]] = av[i];
      }
      else
        va = A.getDataAsArray();

      if (B.isSparse())      
      {
        vb = new double[n];
        int[] ai = new int[(int)B.numNonzeros()];
        int[] aj = new int[(int)B.numNonzeros()];
        double[] av = new double[(int)B.numNonzeros()];

        B.getDataAsTriplets(ai,aj,av);
        for (int i = 0; i < ai.length; i++)
          vb[ai[i]*B.dimj + aj[i]] = av[i];
      }
      else
        vb = B.getDataAsArray();

      return new RangeDomain(false,
                             va,
                             vb,
                             new int[] {A.dimi,A.dimj},
                             null,
                             1);

    }      
  }

  /**
   * Dense nested-array form. The shape is read from the first row only, so every row must have
   * A[0].length entries, and an empty outer array fails on A[0].
   */
  private static RangeDomain mkRangedDomain(double[][] A, double[][] B) {
    if (A.length != B.length || A[0].length != B[0].length)
      throw new DimensionError("Mismatching dimensions in domain");
    
    int dimj = A[0].length;
    int dimi = A.length;

    int nnz = dimi*dimj;

    double[] a = new double[nnz];
    double[] b = new double[nnz];

    int sz = 0;
    // Flattens row-major into a and b at the same index, keeping the two bound arrays aligned
    // element by element.
    for (int i = 0; i < dimi; ++i)
      for (int j = 0; j < dimj; ++j) {
        a[sz] = A[i][j];
        b[sz] = B[i][j];
        sz++;
      }

    return new RangeDomain(false,a,b,new int[] {dimi,dimj},null,1);
  }

  /**
   * Builds a linear domain with the right-hand side taken from M. A sparse M keeps its triplet
   * pattern as subi; a dense M is passed as a full row-major array with a null pattern.
   */
  private static LinearDomain mkLinearDomain(RelationKey rk, Matrix M) {
    if (M.isSparse()) {
      int[] ri = new int[(int)M.numNonzeros()];
      int[] rj = new int[(int)M.numNonzeros()];
      double[] rv = new double[(int)M.numNonzeros()];

      M.getDataAsTriplets(ri, rj, rv);

      int[][] subi = new int[ri.length][2];
      // Repacks the parallel row and column arrays into the [k][2] layout used for sparsity
      // patterns.
      for (int i = 0; i < ri.length; i++) { subi[i][0] = ri[i]; subi[i][1] = rj[i]; }

      return new LinearDomain(rk,false,rv,new int[] { M.dimi,M.dimj }, subi, 1);
    }
    else
      return new LinearDomain(rk,false,M.getDataAsArray(),new int[] { M.dimi,M.dimj },null,1);
  }


  /**
   * Checks bound arrays before building. With islower true, the length match against slack is
   * skipped.
   */
  private static RangeDomain inRange(boolean islower, double[] bnd, double[] slack, int[][] subi, int[] dims) {
    if (!islower && bnd.length != slack.length)
      throw new LengthError("Mismatching lengths of upper and lower bounds.");

    if (subi != null && subi.length != bnd.length)
      throw new LengthError("Mismatching lengths of upper/lower bounds and sparsity.");


    // Each bnd[i] must not exceed slack[i]; equal values are accepted. The loop runs over slack's
    // length, so with islower set a bnd shorter than slack fails on indexing, not with a
    // LengthError.
    for (int i = 0; i < slack.length; i++)
      if (bnd[i] > slack[i])
        throw new DomainError("Invalid range specified");

    // The element count implied by dims (product of its entries) must equal the number of bounds.
    // A null dims skips the check.
    if (dims != null && dimsize(dims) != bnd.length)
      throw new LengthError("Mismatching dimensions.");

    // The sparsity pattern is applied after construction through sparse(subi); a null subi is
    // passed on as it is.
    return (new RangeDomain(islower, bnd, slack, dims)).sparse(subi);
  }
  /**
   * Creates new domain by making a range domain symmetric.
   * 
   * @param d The domain to be converted to a symmetric domain
   * @return new domain, same as d but with symmetry in the shape
   */
  public static SymmetricRangeDomain symmetric(RangeDomain d) { return d.symmetric(); }
  
  /**
   * Creates new domain by making a linear domain symmetric.
   * 
   * @param d The domain to be converted to a symmetric domain
   * @return new domain, same as d but with symmetry in the shape
   */
  public static SymmetricLinearDomain symmetric(LinearDomain d) { return d.symmetric(); }

  /**
   * Creates new domain by replacing sparsity pattern of a range domain.
   * 
   * @param d The range domain
   * @param subi Sparsity pattern: a list of elements which are nonzero and can take feasible values.
   * @return new domain, same as d but with a different sparse structure.
   */
  public static RangeDomain sparse(RangeDomain d, int[][] subi) { return d.sparse(subi); }
  
  /**
   * Creates new domain by replacing sparsity pattern of a range domain.
   * 
   * @param d The range domain
   * @param subi Sparsity pattern: a list of elements which are nonzero and can take feasible values.
   * @return new domain, same as d but with a different sparse structure.
   */
  public static RangeDomain sparse(RangeDomain d, int[] subi) { return d.sparse(subi); }
  
  /**
   * Creates new domain by replacing sparsity pattern of a linear domain.
   * 
   * @param d The linear domain
   * @param subi Sparsity pattern: a list of elements which are nonzero and can take feasible values.
   * @return new domain, same as d but with a different sparse structure.
   */
  public static LinearDomain sparse(LinearDomain d, int[][] subi) { return d.sparse(subi); }
  
  /**
   * Creates new domain by replacing sparsity pattern of a linear domain.
   * 
   * @param d The linear domain
   * @param subi Sparsity pattern: a list of elements which are nonzero and can take feasible values.
   * @return new domain, same as d but with a different sparse structure.
   */
  public static LinearDomain sparse(LinearDomain d, int[] subi) { return d.sparse(subi); }

  /**
   * Creates new domain by making the elements of a range domain integral.
   * 
   * @param d The range domain
   * @return new domain with the same elements as d and integrality constraints
   */
  public static RangeDomain integral(RangeDomain d) { return d.integral(); }

  /**
   * Creates new domain by making the elements of a linear domain integral.
   * 
   * @param d The linear domain
   * @return new domain with the same elements as d and integrality constraints.
   */
  public static LinearDomain integral(LinearDomain d) { return d.integral(); }

  /**
   * Creates new domain by making the elements of a conic domain integral.
   * 
   * @param d The conic domain
   * @return new domain with the same elements as d and integrality constraints.
   */
  public static ConeDomain integral(ConeDomain d) { return d.integral(); }

  /**
   * Creates new domain by setting the cone axis of a conic domain.
   * 
   * @param d Input domain
   * @param i Index of the axis.
   * @return new domain, same as d but with the given axis.
   */
  public static ConeDomain axis(ConeDomain d, int i) { return d.axis(i); }

  /**
   * Generalized power cone in the dual space.
   * 
   * @param alpha Coefficients
   * @param dims Expression shape
   * @return The domain containing conic elements
   */
  public static ConeDomain inDPowerCone(double alpha, int[] dims)
  {
    // Copies dims so later changes to the caller's array do not alter the domain's shape.
    int[] dimscpy = new int[dims.length];
    System.arraycopy(dims, 0, dimscpy, 0, dims.length);
    return new ConeDomain(QConeKey.InDPowCone, alpha, dimscpy);
  }
  /**
   * Generalized power cone in the dual space.
   * 
   * @param alpha A number in the range (0,1)
   * @param dim Number of three-dimensional cones
   * @return The domain containing conic elements
   */
  public static ConeDomain inDPowerCone(double alpha, int dim)
  {
    // Shape (dim, 3): dim cones of three elements each, one cone per row.
    int[] dims = new int[2];
    dims[0] = dim;
    dims[1] = 3;
    return new ConeDomain(QConeKey.InDPowCone, alpha, dims);
  }
  /**
   * Generalized power cone in the dual space. 
   * 
   * @param alpha A number in the range (0,1)
   * @return A domain containing conic elements. The shape of the domain must be evident from context.
   */
  public static ConeDomain inDPowerCone(double alpha)
  {
    // A null shape leaves the size to be fixed by the expression it is later applied to.
    return new ConeDomain(QConeKey.InDPowCone, alpha, null);
  }

  /**
   * Generalized power cone in the base space.
   * 
   * @param alpha Coefficients
   * @param dims Expression shape
   * @return The domain containing conic elements
   */
  public static ConeDomain inPPowerCone(double alpha, int[] dims)
  {
    int[] dimscpy = new int[dims.length];
    System.arraycopy(dims, 0, dimscpy, 0, dims.length);
    return new ConeDomain(QConeKey.InPPowCone, alpha, dimscpy);
  }
  /**
   * Generalized power cone in the base space.
   * 
   * @param alpha A number in the range (0,1)
   * @param dim Number of three-dimensional cones
   * @return The domain containing conic elements
   */
  public static ConeDomain inPPowerCone(double alpha, int dim)
  {
    int[] dims = new int[2];
    dims[0] = dim;
    dims[1] = 3;
    return new ConeDomain(QConeKey.InPPowCone, alpha, dims);
  }
  /**
   * Generalized power cone. 
   * 
   * @param alpha A number in the range (0,1)
   * @return A domain containing conic elements. The shape of the domain must be evident from context.
   */
  public static ConeDomain inPPowerCone(double alpha)
  {
    return new ConeDomain(QConeKey.InPPowCone, alpha, null);
  }

  /**
   * Exponential cone in the dual.
   * 
   * @param dims Expression shape
   * @return The domain containing conic elements
   */
  public static ConeDomain inDExpCone(int[] dims)
  {
    int[] dimscpy = new int[dims.length];
    System.arraycopy(dims, 0, dimscpy, 0, dims.length);
    return new ConeDomain(QConeKey.InDExpCone, dimscpy);
  }
  /**
   * Exponential cone in the dual. 
   *
   * @param dim Number of three-dimensional cones
   * @return The domain.
   */
  public static ConeDomain inDExpCone(int dim)
  {
    int[] dims = new int[2];
    dims[0] = dim;
    dims[1] = 3;
    return new ConeDomain(QConeKey.InDExpCone, dims);
  }
  /**
   * Exponential cone in the dual space.
   * @return A domain describing conic elements. The shape of the domain must be evident from context.
   */
  public static ConeDomain inDExpCone()
  {
    return new ConeDomain(QConeKey.InDExpCone, null);
  }

  /**
   * Exponential cone.
   * 
   * @param dims Expression shape
   * @return The domain containing conic elements
   */
  public static ConeDomain inPExpCone(int[] dims)
  {
    int[] dimscpy = new int[dims.length];
    System.arraycopy(dims, 0, dimscpy, 0, dims.length);
    return new ConeDomain(QConeKey.InPExpCone, dimscpy);
  }
  /**
   * Exponential cone. 
   *
   * @param dim Number of three-dimensional cones
   * @return The domain containing conic elements
   */
  public static ConeDomain inPExpCone(int dim)
  {
    int[] dims = new int[2];
    dims[0] = dim;
    dims[1] = 3;
    return new ConeDomain(QConeKey.InPExpCone, dims);
  }

  /**
   * Exponential cone.
   * @return A domain describing conic elements. The shape of the domain must be evident from context.
   */
  public static ConeDomain inPExpCone()
  {
    return new ConeDomain(QConeKey.InPExpCone, null);
  }

  /**
   * Rotated quadratic cone.
   * 
   * @param dims Expression shape
   * @return The domain containing conic elements
   */
  public static ConeDomain inRotatedQCone(int[] dims)
  {
    int[] dimscpy = new int[dims.length];
    System.arraycopy(dims, 0, dimscpy, 0, dims.length);
    // The 0.0 fills the numeric parameter slot, which the power cones use for alpha.
    return new ConeDomain(QConeKey.InRotatedQCone, 0.0, dimscpy);
  }
  /**
   * Rotated quadratic cone with a two-dimensional shape. 
   * 
   * @param dim First dimension of the shape
   * @param num Second dimension of the shape
   * @return The domain.
   */
  public static ConeDomain inRotatedQCone(int dim, int num)
  {
    int[] dims = new int[2];
    dims[0] = dim;
    dims[1] = num;
    return new ConeDomain(QConeKey.InRotatedQCone, 0.0, dims);
  }
  /**
   * Rotated quadratic cone with a one-dimensional shape. 
   * 
   * @param dim dimension of the cone
   * @return The domain.
   */
  public static ConeDomain inRotatedQCone(int dim)
  {
    return new ConeDomain(QConeKey.InRotatedQCone, 0.0, new int[] { dim });
  }

  /**
   * Rotated quadratic cone without a given shape.
   * @return A domain describing conic elements. The shape of the domain must be evident from context.
   */
  public static ConeDomain inRotatedQCone()
  {
    return new ConeDomain(QConeKey.InRotatedQCone, 0.0, null);
  }

  /**
   * Quadratic cone.
   * 
   * @param dims Expression shape
   * @return The domain containing conic elements
   */
  public static ConeDomain inQCone(int[] dims)
  {
    int[] dimscpy = new int[dims.length];
    System.arraycopy(dims, 0, dimscpy, 0, dims.length);
    return new ConeDomain(QConeKey.InQCone, 0.0, dimscpy);
  }
  /**
   * Quadratic cone with a two-dimensional shape. 
   *
   * @param dim First dimension of the shape
   * @param num Second dimension of the shape
   * @return The domain.
   */
  public static ConeDomain inQCone(int dim, int num)
  {
    int[] dims=new int[2];
    dims[0] = dim;
    dims[1] = num;
    return new ConeDomain(QConeKey.InQCone, 0.0, dims);
  }
  /**
   * Quadratic cone with a one-dimensional shape. 
   * 
   * @param dim dimension of the cone
   * @return The domain.
   */
  public static ConeDomain inQCone(int dim)
  {
    return new ConeDomain(QConeKey.InQCone, 0.0, new int[] { dim });
  }

  /**
   * Quadratic cone without a given shape.
   * @return A domain describing conic elements. The shape of the domain must be evident from context.
   */
  public static ConeDomain inQCone()
  {
    return new ConeDomain(QConeKey.InQCone, 0.0, null);
  }

  /**
   * Linear PSD domain for matrices of the given dimension.
   * The first dimension of the domain is the number of elements
   * in the lower triangular part, <tt>dim*(dim+1)/2</tt>.
   * 
   * @param dim Dimension of the matrices
   * @param hint Second dimension of the domain
   * @return The domain.  
   */
  public static LinPSDDomain isLinPSD(int dim, int hint) {
    // The first dimension is the lower-triangle count dim*(dim+1)/2. Example: dim 3 gives 6. The
    // product is int, so very large dim wraps.
    return new LinPSDDomain(Set.make(dim*(dim+1)/2,hint),0);
  }
  
  /**
   * Linear PSD domain for a matrix of the given dimension.
   * The domain has <tt>dim*(dim+1)/2</tt> elements.
   * 
   * @param dim Dimension of the matrix.
   * @return The domain. 
   */
  public static LinPSDDomain isLinPSD(int dim) { return new LinPSDDomain(Set.make(dim*(dim+1)/2)); }
  
  /**
   * Linear PSD domain without a given shape.
   * @return The domain.
   */
  public static LinPSDDomain isLinPSD() { return new LinPSDDomain(); }
  
  /**
   * Lower triangular PSD domain of <tt>k</tt> matrices of size <tt>dim x dim</tt>,
   * with shape <tt>(k,dim,dim)</tt>.
   * 
   * @param dim Dimension of matrices 
   * @param k Number of matrices.
   * @return The domain containing expressions of valid shape.
   */
  public static PSDDomain isTrilPSD(int dim, int k) { return new PSDDomain(PSDKey.IsTrilPSD, new int[] { k,dim,dim },1,2); }
  
  /**
   * Lower triangular PSD domain of a single <tt>dim x dim</tt> matrix.
   * 
   * @param dim Matrix dimension 
   * @return A domain which accepts expressions of the prescribed shape.
   */
  public static PSDDomain isTrilPSD(int dim) { return new PSDDomain(PSDKey.IsTrilPSD,new int[] { dim,dim }, 0, 1); }
  
  /**
   * Lower triangular PSD domain without a given shape.
   * @return The domain.
   */
  public static PSDDomain isTrilPSD() { return new PSDDomain(PSDKey.IsTrilPSD); }

  /**
   * Symmetric positive semi-definite cone of <tt>k</tt> matrices of size
   * <tt>dim x dim</tt>, with shape <tt>(k,dim,dim)</tt>.
   * 
   * @param dim Dimension of matrices.
   * @param k Number of matrices.
   * @return The domain containing the positive semi-definite matrices.
   */
  public static PSDDomain inPSDCone(int dim, int k) { return new PSDDomain(PSDKey.IsSymPSD,new int[] { k,dim,dim }); }
  
  /**
   * Symmetric positive semi-definite cone of a single <tt>dim x dim</tt> matrix.
   * 
   * @param dim Dimension of the cone to be entered.
   * @return The domain containing the positive semi-definite matrices.
   */
  public static PSDDomain inPSDCone(int dim) { return new PSDDomain(PSDKey.IsSymPSD, new int[] { dim,dim }); }

  /**
   * Symmetric positive semi-definite cone without a given shape.
   * The actual dimension of the cone will match that of the entered expression.
   * 
   * @return The domain containing the positive semi-definite matrices.
   */
  public static PSDDomain inPSDCone() { return new PSDDomain(PSDKey.IsSymPSD); }

  /**
   * Binary domain with any shape. Such domain is an integral range domain,
   * see {@link Domain#inRange(double, double)}.
   * @return The domain with bounds [0,1].
   */
  public static RangeDomain binary() { return new RangeDomain(true,new double[] {0.0},new double[] {1.0},null).integral(); }
  
  /**
   * Binary domain with prescribed shape. Such domain is an integral range domain,
   * see {@link Domain#inRange(double, double)}.
   * @param dims Domain dimensions.
   * @return The domain with bounds [0,1].
   */
  public static RangeDomain binary(int[] dims) { return new RangeDomain(true,new double[] {0.0},new double[] {1.0},dims).integral(); }
  
  /**
   * Binary domain with 2-D shape. Such domain is an integral range domain,
   * see {@link Domain#inRange(double, double)}.
   * @param d1 Numbers of rows. Commonly called <tt>dim1</tt> or <tt>dimi</tt>
   * @param d2 Numbers of columns. Commonly called <tt>dim2</tt> or <tt>dimj</tt>
   * @return The domain with bounds [0,1] and shape <tt>d1 x d2</tt>. 
   */
  public static RangeDomain binary(int d1, int d2) { return new RangeDomain(true,new double[] {0.0},new double[] {1.0},new int[] {d1,d2}).integral(); }
  
  /**
   * Binary vector. Such domain is an integral range domain,
   * see {@link Domain#inRange(double, double)}.
   * @param dim Dimension of the domain
   * @return The domain with bounds [0,1] and length <tt>dim</tt>. 
   */
  public static RangeDomain binary(int dim) { return new RangeDomain(true,new double[] {0.0},new double[] {1.0},new int[] {dim}).integral(); }

  /* ---------------------------------------------------------------------------------------------------
   * Ranged Domain
   * ---------------------------------------------------------------------------------------------------
   */
  
  
  /**
   * Create list of the form <tt>X&isin;[l,u]</tt>, where <tt>l</tt> and <tt>u</tt>
   * are given as matrices. The domain uses the dimensions of the
   * prescribed matrices.
   * 
   * @param l Lower bounds of <tt>X</tt>.
   * @param u Upper bounds of <tt>X</tt>.
   * @return The domain with given bounds.
   */
  public static RangeDomain inRange(Matrix l, Matrix u) { return mkRangedDomain(l,u); }
  
  /**
   * Create list of the form <tt>X&isin;[l,u]</tt>, where <tt>l</tt> and <tt>u</tt>
   * are given dense doubly nested arrays. The domain uses the sizes of 
   * prescribed matrices.
   * 
   * @param l Lower bounds of <tt>X</tt>.
   * @param u Upper bounds of <tt>X</tt>.
   * @return The domain with given bounds.
   */
  public static RangeDomain inRange(double[][] l, double[][] u) { return mkRangedDomain(l,u); }
  
  /**
   * Create multidimensional dense list of the form <tt>X&isin;[l,u]</tt>
   * 
   * @param l Lower bounds of <tt>X</tt>.
   * @param u Upper bounds of <tt>X</tt>.
   * @param dims Shape of the domain: number of rows, columns, etc.
   * @return The domain with given bounds.
   */
  public static RangeDomain inRange(double[] l,double[] u, int[] dims)
  { return new RangeDomain(false,l,u,dims); }
  
  /**
   * Create a multidimensional list of the form <tt>X&isin;[l,u]</tt>, where <tt>X</tt>
   * is an array of variables.
   * 
   * @param l Lower-bound vector.
   * @param u An upper-bound number.
   * @param dims Shape of the domain: number of rows, columns, etc.
   * @return The domain with given upper and lower bounds.
   */
  public static RangeDomain inRange(double[] l, double u, int[] dims) {
    // Expands the scalar upper bound into an array the same length as l, so both bound arrays line
    // up element by element.
    double[] tmp = new double[l.length-0];
    for (int i = 0; i < tmp.length; i++)
      tmp[i] = u;
    return new RangeDomain(false, l, tmp, dims);
  }
  
  /**
   * Create multidimensional dense list of the form <tt>X&isin;[l,u]</tt>
   * @param l Lower bound of X.
   * @param u Upper bounds of X.
   * @param dims Shape of the domain: number of rows, columns, etc.
   * @return The domain with given bounds.
   */
    public static RangeDomain inRange(double l, double[] u, int[] dims) {
      double[] tmp = new double[u.length-0];
      for (int i = 0; i < tmp.length; i++)
        tmp[i] = l;
      return new RangeDomain(false, tmp, u, dims);
    }

  /**
   * Create a real range constraint <tt>X&isin;[l,u]</tt>.
   * @param l Scalar lower bound of <tt>X</tt>.
   * @param u Scalar upper bound of <tt>X</tt>.
   * @param dims Shape of the domain
   * @return The domain with given bounds.
   */
  public static RangeDomain inRange(double l, double u, int[] dims) {
    // Scalar bounds with the flag true: one pair is shared by every element of the given shape.
    return new RangeDomain(true, new double[] { l }, new double[] { u }, dims);
  }
    
  /**
   * Create  real dense list of the form <tt>X&isin;[l,u]</tt>. 
   * @param l Lower bounds of X.
   * @param u Upper bounds of X.
   * @return Bound domain.
   */
  public static RangeDomain inRange(double[] l,double[] u)
  { return new RangeDomain(false,l,u,new int[] {l.length}); }
  
  /**
   * Create a real list of the form <tt>X&isin;[l,u]</tt>, where <tt>X</tt>
   * is an array of variables.
   * 
   * @param l Lower-bound vector.
   * @param u An upper-bound number.
   * @return The domain with given upper and lower bounds.
   */ 
  public static RangeDomain inRange(double[] l, double u) {
    double[] tmp = new double[l.length-0];
    for (int i = 0; i < tmp.length; i++)
      tmp[i] = u;
    return new RangeDomain(false, l, tmp, new int[] {l.length});
  }
  
  /**
   * Create  real dense list of the form <tt>X&isin;[l,u]</tt>. 
   * @param l Lower bound of X.
   * @param u Upper bounds of X.
   * @return Bound domain.
   */
  public static RangeDomain inRange(double l,double[] u)
  {
    double[] tmp = new double[u.length-0];
    for (int i = 0; i < tmp.length; i++)
      tmp[i] = l;
    return new RangeDomain(false, tmp, u, new int[] {u.length});
  }

  /**
   * Create a real scalar range constraint <tt>X&isin;[l,u]</tt>.
   * @param l Scalar lower bound of <tt>X</tt>.
   * @param u Scalar upper bound of <tt>X</tt>.
   * @return The domain with given bounds. The shape of the domain must be evident from context.
   */
  public static RangeDomain inRange(double l, double u) {
    return new RangeDomain(true, new double[] { l }, new double[] { u }, null);
  }

  /**
   * Specify an inequality constraint <tt>X&ge;M</tt>.
   * @param M A matrix to be used as right-hand side. 
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(Matrix M) { return mkLinearDomain(RelationKey.GreaterThan,M); }
  
  /**
   * Specify an inequality constraint <tt>x&ge;a</tt>.
   * @param a A vector of values to be used as right-hand side.
   * @param subi Shape of the domain. 
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double[] a, int[] subi)
  { return new LinearDomain(RelationKey.GreaterThan,false,Tools.arraycopy(a),subi); }
  
  /**
   * Specify an inequality constraint <tt>X&ge;c</tt>.
   * @param c An array of values to be used as right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double[][] c)
  {
    // Row count, clamped at zero. An empty outer array still fails on c[0] below.
    int siz = (0 < (c.length-0)) ? ((c.length-0)-0) : 0;
    int siz2 = (0 < (c[0].length-0)) ? ((c[0].length-0)-0) : 0;
    // Flattened row-major: element (k,i) goes to index k*siz2 + i. Every row is assumed to be as
    // long as c[0].
    double[] rhs = new double[siz*siz2];
    int ofsto = 0;
    for (int k=0; k < siz;++ k)
      for (int i=0; i < siz2; ++i,++ofsto)
        {
          rhs[ofsto]=c[k+0][i+0];
        }
    return new LinearDomain(RelationKey.GreaterThan,false,rhs,new int[] { c.length,c[0].length }); 
  }
  
  /**
   * Specify an inequality constraint <tt>x&ge;c</tt>.
   * @param c An array of values to be used as right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double[] c)
  { return new LinearDomain(RelationKey.GreaterThan,false,Tools.arraycopy(c), new int[] { c.length }); }
  
  /**
   * Specify an inequality constraint <tt>X&ge;c</tt>.
   * @param c The right-hand side value.
   * @param dims Expression shape.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double c, int[] dims)
  {
    // Element count of dims, clamped at zero. The cast to int wraps when the count exceeds the int
    // range.
    long siz = (0 < (prod(dims)-0)) ? ((prod(dims)-0)-0) : 0;
    double[] rhs = new double[(int) siz];
    int ofsto = 0;
    for (int k=0; k < siz; ++k,++ofsto)
      {
        rhs[ofsto]=c;
      }
    // The value is expanded to one entry per element even though the scalar flag is true. The
    // lessThan and equalsTo counterparts pass a single value instead.
    return new LinearDomain(RelationKey.GreaterThan,true,rhs,dims); 
  }
  
  /**
   * Specify an inequality constraint <tt>X&ge;c</tt>.
   * @param c The right-hand side value.
   * @param n0 Dimension of the domain.
   * @param n1 Dimension of the domain.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double c, int n0, int n1)
  {
    // n0*n1 is int arithmetic and may overflow before the clamp to zero.
    int siz = (0 < (n1*n0-0)) ? ((n1*n0-0)-0) : 0;
    double[] rhs = new double[siz];
    int ofsto = 0;
    for (int k=0; k < siz; ++k,++ofsto)
      {
        rhs[ofsto]=c;
      }
    return new LinearDomain(RelationKey.GreaterThan,true,rhs,new int[] { n0,n1 }); 
  }
  
  /**
   * Specify an inequality constraint <tt>X&ge;c</tt>.
   * @param c The right-hand side value.
   * @param n0 dimension of the domain.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double c, int n0)
  {
    int siz = (0 < (n0-0)) ? ((n0-0)-0) : 0;
    double[] rhs = new double[siz];
    int ofsto = 0;
    for (int k=0; k < siz; ++k,++ofsto)
      {
        rhs[ofsto]=c;
      }
    return new LinearDomain(RelationKey.GreaterThan,true,rhs,new int[] { n0 }); 
  }  
  
  /**
   * Specify an inequality constraint <tt>X&ge;c</tt>. The shape of the domain
   * must be evident from context.
   * @param c The right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain greaterThan(double c)
  { return new LinearDomain(RelationKey.GreaterThan,true,new double[] { c },null); }
  
  /**
   * Specify an inequality constraint <tt>X&le;M</tt>.
   * @param M A matrix to be used as right-hand side. 
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(Matrix M) { return mkLinearDomain(RelationKey.LessThan, M); }
  
  /**
   * Specify an inequality constraint <tt>x&le;a</tt>.
   * @param a An array of values to be used as right-hand side.
   * @param subi Shape of the domain. 
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double[] a, int[] subi)
  { return new LinearDomain(RelationKey.LessThan,false,Tools.arraycopy(a), subi); }

  /**
   * Specify an inequality constraint <tt>X&le;c</tt>.
   * @param c An array of values to be used as right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double[][] c)
  {
    int siz = (0 < (c.length-0)) ? ((c.length-0)-0) : 0;
    int siz2 = (0 < (c[0].length-0)) ? ((c[0].length-0)-0) : 0;
    double[] rhs = new double[siz*siz2];
    int ofsto = 0;
    for (int k=0; k < siz;++ k)
      for (int i=0; i < siz2; ++i,++ofsto)
        {
          rhs[ofsto]=c[k+0][i+0];
        }
    return new LinearDomain(RelationKey.LessThan,false,rhs,new int[] { c.length,c[0].length }); 
  }
  
  /**
   * Specify an inequality constraint <tt>x&le;c</tt>.
   * @param c An array of values to be used as right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double[] c)
  { return new LinearDomain(RelationKey.LessThan,false,Tools.arraycopy(c),new int[] { c.length }); }
  
  /**
   * Specify an inequality constraint <tt>X&le;c</tt>.
   * @param c The right-hand side value.
   * @param dims Expression shape.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double c, int[] dims)
  { return new LinearDomain(RelationKey.LessThan,true,new double[] { c },dims); }
   
  
  /**
   * Specify an inequality constraint <tt>X&le;c</tt>.
   * @param c The right-hand side value.
   * @param n0 dimension of the domain.
   * @param n1 dimension of the domain.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double c, int n0, int n1)
  { return new LinearDomain(RelationKey.LessThan,true,new double[] { c },new int[] { n0,n1 }); }
        
  /**
   * Specify an inequality constraint <tt>X&le;c</tt>.
   * @param c The right-hand side value.
   * @param n0 dimension of the domain.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double c, int n0)
  { return new LinearDomain(RelationKey.LessThan,true,new double[] { c }, new int[] { n0 }); }
  
  /**
   * Specify an inequality constraint <tt>X&le;c</tt>, applicable 
   * when the shape is clear from the context, e.g. when the input expression 
   * is scalar,  or when the domain composed into a larger domain 
   * definition
   * @param c The right-hand side value.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain lessThan(double c)
  { return new LinearDomain(RelationKey.LessThan,true,new double[] { c }, null); }
  
  /**
   * Specify an equality constraint <tt>X=M</tt>.
   * @param M A matrix to be used as right-hand side. 
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(Matrix M) { return mkLinearDomain(RelationKey.EqualsTo,M); }
  
  /**
   * Specify an equality constraint <tt>x=a</tt>.
   * @param a A vector to be used as right-hand side.
   * @param subi Shape of the domain. 
   * @return  A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double[] a, int[] subi)
  { return new LinearDomain(RelationKey.EqualsTo,false,Tools.arraycopy(a),subi); }
  
  /**
   * Specify an equality constraint <tt>X=c</tt>.
   * @param c An array of values to be used as right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double[][] c)
  {
    int siz = (0 < (c.length-0)) ? ((c.length-0)-0) : 0;
    int siz2 = (0 < (c[0].length-0)) ? ((c[0].length-0)-0) : 0;
    double[] rhs = new double[siz*siz2];
    int ofsto = 0;
    for (int k=0; k < siz; ++k)
      for (int i=0; i < siz2; ++i,++ofsto)
        {
          rhs[ofsto]=c[k+0][i+0];
        }
    return new LinearDomain(RelationKey.EqualsTo,false,rhs,new int[] { c.length,c[0].length }); 
  }
  
  /**
   * Specify an equality constraint <tt>x=c</tt>.
   * @param c An array of values to be used as right-hand side.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double[] c)
  { return new LinearDomain(RelationKey.EqualsTo,false,Tools.arraycopy(c),new int[] { c.length }); }
  
  /**
   * Specify an equality constraint <tt>X=c</tt>.
   * @param c The right-hand side value.
   * @param dims Expression shape.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double c, int[] dims)
  { return new LinearDomain(RelationKey.EqualsTo,true,new double[] { c },dims); }
       
 
  /**
   * Specify an equality constraint <tt>X=c</tt>.
   * @param c The right-hand side value.
   * @param n0 dimension of the domain.
   * @param n1 dimension of the domain.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double c, int n0, int n1)
  { return new LinearDomain(RelationKey.EqualsTo,true,new double[] { c },new int[] { n0,n1 }); }

        
  /**
   * Specify an equality constraint <tt>X=c</tt>.
   * @param c The right-hand side value.
   * @param n0 dimension of the domain.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double c, int n0)
  { return new LinearDomain(RelationKey.EqualsTo,true,new double[] { c }, new int[] { n0 }); }
  
  /**
   * Specify an equality constraint <tt>X=c</tt>, applicable 
   * when the shape is clear from the context, e.g. when the input expression 
   * is scalar,  or when the domain composed into a larger domain 
   * definition
   * @param c The right-hand side value.
   * @return A linear constraint on the expression.
   */
  public static LinearDomain equalsTo(double c)
  { return new LinearDomain(RelationKey.EqualsTo,true,new double[] { c }, null); }
  
  /**
   * Specify an unbounded domain with the given shape.
   * @param dims Domain shape
   * @return An unbounded domain.
   */
  public static LinearDomain unbounded(int[] dims)
  {
    // Copies dims element by element so later changes to the caller's array do not alter the
    // domain's shape.
    int siz = (0 < (dims.length-0)) ? ((dims.length-0)-0) : 0;
    int[] shape = new int[siz];
    int ofsto = 0;
    for (int k=0; k < siz; ++k,++ofsto)
      {
        shape[ofsto]=dims[k+0];
      }
    // A null value array: a free relation carries no right-hand side.
    return new LinearDomain(RelationKey.IsFree,false,null,shape); 
  }
  
  /**
   * Specify an unbounded domain.
   * @param n0 Domain dimension.
   * @param n1 Domain dimension.
   * @return An unbounded domain.
   */
  public static LinearDomain unbounded(int n0, int n1)
  { return new LinearDomain(RelationKey.IsFree,false,null,new int[] { n0,n1 }); }
  
  /**
   * Specify an unbounded domain.
   * @param n0 Domain dimension.
   * @return An unbounded domain.
   */
  public static LinearDomain unbounded(int n0)
  { return new LinearDomain(RelationKey.IsFree,false,null,new int[] { n0 }); }
  
  /**
   * Specify an unbounded domain without a given shape.
   * @return An unbounded domain.
   */ 
  public static LinearDomain unbounded()
  { return new LinearDomain(RelationKey.IsFree,true,null,null); }    
}
