package privelix.fusion;

public class Var {
  /**
   * <p>Create a new empty variable with the given shape. The result is an empty variable, i.e. with total size 0.
   *
   * @param shape Shape of the result.
   * @return The new variable.
   * @throws DimensionError If the given shape is invalid.
   */
  public static Variable empty(int[] shape) {
    // Any negative extent is rejected; zeros are allowed, so a shape like {3,0} yields a variable
    // of total size 0.
    for (int d : shape)
      if (d < 0)
        throw new DimensionError("Invalid shape");

    return new NilVariable(shape);
  }

  /**
   * Compress a variable object by removing dimensions of size 1.
   *
   * @param mvar The variable to compress.
   * @return The variable reshaped without its dimensions of size 1.
   */
  public static Variable compress(Variable mvar) {
    // Only extents equal to 1 are dropped, so {1,3,1,2} becomes {3,2}; an all-ones shape becomes
    // the rank-0 shape {}, and extents of 0 are kept.
    int[] shape = mvar.getShape();
    final int ndim = shape.length;

    int new_length = 0;
    for (int d = 0; d < ndim; ++d) if (shape[d] != 1) ++new_length;

    int[] new_shape = new int[new_length];

    int i = 0; for (int d = 0; d < ndim; ++d) if (shape[d] != 1) { new_shape[i] = shape[d]; ++i; }

    return reshape(mvar, new_shape);
  }

  /**
   * METHOD reshape
   *
   *  Reshape a variable object.
   *
   * @param mvar  The expression to reshape.
   * @param d1  Length of the first dimension of the result.
   * @return  Expression with same number of elements as the input `expr`, i.e. `expr.size()`==d1.
   */
  public static Variable reshape(Variable mvar, int d1)
  {
    return Var.reshape(mvar, new int[]{d1});
  }

  /**
   * METHOD reshape
   *
   *  Reshape a variable object.
   *
   * @param mvar  The expression to reshape.
   * @param d1  Length of the first dimension of the result.
   * @param d2  Length of the second dimension of the result.
   * @return  Expression with same number of elements as the input `expr`, i.e. `expr.size()`==d1*d2.
   */
  public static Variable reshape(Variable mvar, int d1, int d2)
  {
    return Var.reshape(mvar, new int[]{d1, d2});
  }

  public static Variable flatten(Variable mvar) {
    return reshape(mvar, new int[]{(int)Set.size(mvar.getShape())});
  }

  /**
   * Generate a new expression where the shape has changed but the total number of elements has not changed. This operation works elementwise and does not preform data permutation apart from mapping data points into a new shape.
   * </p>
   * <p>
   * This is for example used to transform a $n x m$ matrix into a $(n*m) x 1$ matrix or to make a scalar $(1 x 1)$ matrix from an element $ (1 x 1 x 1)$ again.
   * </p>
   * <p>
   * The elements are mapped elementwise. So a $(2 x 2)$ matrix reshaped into $t x 1 x 4$ matrix will produce:
   * $$
   * \left[ \begin{array}{cc} 1 & 2 \\ 3 & 4 \end{array} \right] \vert \text{reshape}(1 x 1 x 4) \rightarrow \left[ \begin{array}{cccc} 1 & 2 & 3 & 4 \end{array} \right]
   * $$
   * </p>
   *
   * @param mvar the expression to reshape.
   * @param shape new shape.
   * @return Data with new shape.
   */
  public static Variable reshape(Variable mvar, final int[] shape) {
    return mvar.reshape(shape);
  }

  protected static Variable index_permute_(Variable mvar, final int[] perm) {
    final int[] oshape = mvar.getShape();
    final int rank = oshape.length;
    int numelm = 1;
    for (int i = 0; i < rank; i++){
      numelm *= oshape[i];
    }
    int numinst = mvar.numInst();

    // Strides of the permuted shape
    long[] strides = new long[rank];
    // Strides are row-major over the permuted shape: for oshape {2,3,4} and perm {2,0,1} the
    // permuted shape is {4,2,3} and the strides are {6,3,1}. A rank-0 input fails here because
    // strides is empty.
    strides[rank - 1] = 1L;
    for (int i = 1; i < rank; i++) {
      strides[rank - i - 1] = strides[rank - i] * oshape[perm[rank - i]];
    }

    long[] idxs;
    long[] vals;

    // Fewer instances than elements means a sparse variable, fetched as (linear index, value)
    // pairs; otherwise every element is present and only values are fetched, in linear order.
    if (numinst < numelm) {
      idxs = new long[numinst];
      vals = new long[numinst];
      mvar.inst(0,idxs,0,vals);
    }
    else {
      idxs = null;
      vals = new long[numinst];
      mvar.inst(0,vals);
    }

    if (idxs == null) {
      final long[] tmpidx = new long[numinst];
      final int[] tmpshape = new int[rank];

      for (int i = 0; i < numinst; i++){
        // Decode i as a row-major multi-index of the original shape. This matches the element
        // position only because the dense branch holds all numelm elements in order.
        int k = i;
        for (int b = 0; b < rank; b++){
          tmpshape[rank - b - 1] = k % oshape[rank - b - 1];
          k /= oshape[rank - b - 1];
        }
        int idx = 0;
        for (int j = 0; j < rank; j++){
          // Output coordinate j takes input coordinate perm[j]; the product is long but is cast
          // back to int, so element counts must fit in an int.
          idx += (int)(tmpshape[perm[j]] * strides[j]);
        }
        // Scatter each value to its permuted position; the new dense array stays in linear order
        // of the permuted shape.
        tmpidx[idx] = vals[i];
      }
      vals = tmpidx;
    }
    else {
      final long[] perm2 = new long[numinst];
      final int[] tmpshape = new int[rank];

      for (int i = 0; i < numinst; i++) {
        // In the sparse branch the stored linear index idxs[i] is decoded, so perm2 holds the
        // permuted position of each instance.
        int k = (int)idxs[i];
        for (int b = 0; b < rank; b++) {
          tmpshape[rank - b - 1] = k % oshape[rank - b - 1];
          k /= oshape[rank - b - 1];
        }
        int idx = 0;
        for (int j = 0; j < rank; j++) {
          idx += (int)(tmpshape[perm[j]] * strides[j]);
        }
        perm2[i] = idx;
      }

      // Order the instances by their permuted index
      long[] idx = new long[numinst];
      for (int i = 0; i < numinst ; i++) idx[i] = i;

      // Sorting the ordinals by perm2 gives the order of the permuted indexes and of their values,
      // keeping each index paired with its value.
      CommonTools.argQsort(idx, perm2, null, 0L, numinst);

      long[] idx2 = new long[numinst];
      for (int i = 0; i < numinst ; i++) idx2[i] = perm2[(int) idx[i]];
      idxs = idx2;

      long[] val2 = new long[numinst];
      for (int i = 0; i < numinst ; i++) val2[i] = vals[(int) idx[i]];
      vals = val2;
    }

    {
      int[] tmpshape = new int[rank];
      // The result shape reorders the original extents by perm, matching the strides computed
      // above.
      for (int i = 0; i < rank; i++) tmpshape[i] = oshape[perm[i]];
      return new SliceVariable(mvar.getModel(), tmpshape, idxs, vals);
    }
  }

	/**
	 * Create an expression by repeating the elements of the given expression along the second dimension.
	 *
	 * @param mvar the expression
	 * @param numtimes number of repetitions.
	 * @return The resulting expression.
	 */
  public static Variable hrepeat(Variable mvar, int numtimes) { return drepeat(mvar,1,numtimes); }

	/**
	 * Create an expression by vrepeating the elements of the given expression along the first dimension.
	 *
	 * @param mvar the expression
	 * @param numtimes number of repetitions.
	 * @return The resulting expression.
	 */
  public static Variable vrepeat(Variable mvar, int numtimes) { return drepeat(mvar,0,numtimes); }

	/**
	 * Create an expression by vrepeating the elements of the given expression along the first dimension.
	 *
	 * @param mvar the expression
	 * @param numtimes number of repetitions.
	 * @return The resulting expression.
	 */
  public static Variable repeat(Variable mvar, int numtimes) { return drepeat(mvar,0,numtimes); }

	/**
	 * Create an expression by repeating the elements of the given expression along the given dimension.
	 *
	 * @param mvar the expression
	 * @param dim the dimension along which to repeat.
	 * @param numtimes number of repetitions.
	 * @return The resulting expression.
	 */
  public static Variable repeat(Variable mvar, int dim, int numtimes) { return drepeat(mvar,dim,numtimes); }

  private static Variable drepeat(Variable mvar, int dim, int numtimes)
  {
    // A count of 0 returns an empty variable without checking dim, and a count of 1 returns the
    // input itself rather than a copy.
    if (numtimes < 0)
      throw new LengthError("Cannot repeat less than 0 times");

    if (numtimes == 0) return new NilVariable();
    else if (numtimes == 1)                     return mvar;

    Model m = mvar.getModel();

    // Check dims
    int[] oshape = mvar.getShape();
    int n = oshape.length;

    // dim may equal the rank, which appends a new trailing axis of size 1 that is then repeated.
    if (dim < 0 || dim > n)
      throw new DimensionError("Invalid stacking dimension");

    long oshapesize = Set.size(oshape);
    int numinstin = mvar.numInst();
    // Output instance count is the input count times numtimes; this is int arithmetic with no
    // overflow check.
    int numinstout = numinstin*numtimes;

    // Find common sizes: lb = product of the dimensions before dim, ld = size of dim, rd = product of the dimensions after dim
    int lb = 1; for (int i = 0; i < dim; ++i) lb *= oshape[i];
    // With lb, ld and rd, a linear index splits as (left*ld + mid)*rd + right; for a new axis ld
    // is 1 and rd is 1.
    final int   ld  =  ( dim < n ) ? oshape[dim] : 1;
    final int   ld_d  = ld*numtimes;
    int rd = 1; for (int i = dim+1; i < n; ++i) rd *= oshape[i];

    // The output rank is max(rank, dim+1), padding with 1s so nshape[dim] can be set to
    // ld*numtimes.
    int noshapedim = dim+1;
    if (noshapedim < oshape.length) noshapedim = oshape.length;
    int[] nshape = new int[noshapedim];
    for (int i = 0; i < oshape.length; ++i) nshape[i] = oshape[i];
    for (int i = oshape.length; i < noshapedim; ++i) nshape[i] = 1;
    nshape[dim] = ld*numtimes;

    if (numinstin < oshapesize)
    {

      long[] vals_in = 	 new long[numinstin];
      long[] idx_in =    new long[numinstin];
      long[] vals    =   new long[numinstout];
      long[] idx     =   new long[numinstout];

      mvar.inst(0,idx_in,0,vals_in);

      if      (dim == 0)
      {
        int pi = 0;
        // Repeating along dimension 0 places whole copies one after another, each shifted by the
        // input size; the result is already sorted if idx_in is.
        for (int i = 0;i < numtimes; ++i) for (int j = 0; j < numinstin; ++j)
        {
          idx[pi]   = idx_in[j] + i*oshapesize;
          vals[pi]  = vals_in[j];
          ++pi;
        }

        return new SliceVariable(m,nshape,idx,vals);
      }
      else if (dim >= n)
      {
        int pi = 0;
        for (int i = 0; i < numinstin; ++i) for (int j = 0;j < numtimes; ++j)
        {
          // Along a new trailing axis each element becomes numtimes consecutive entries: index 5
          // with numtimes 3 maps to 15, 16, 17, already in order.
          idx[pi] = idx_in[i]*numtimes + j;
          vals[pi]  = vals_in[i];
          ++pi;
        }

        return new SliceVariable(m,nshape,idx,vals);
      }
      else
      {
        int pi = 0;
        for (int i = 0; i < numinstin; ++i)
        {
          // Split each index into block before dim, position inside dim and remainder after dim,
          // then place copy j at position bC + ld*j of the widened dimension.
          final long bL  = idx_in[i]/(ld*rd);
          final long bC  = (idx_in[i]/rd)%ld;
          final long bR  = idx_in[i]%rd;

          for (int j = 0;j < numtimes; ++j)
          {
            // Copies of one element are spread across the widened dimension, so the output is no
            // longer sorted and must be reordered below.
            idx[pi]   = bL*(ld_d*rd) + (bC+ld*j)*rd +  bR ;
            vals[pi]  = vals_in[i];
            ++pi;
          }
        }
        // Radix sort the instances by their new linear index
        {
          int muldim = 1;
          // The bin array must fit the largest extent of the result shape, plus one slot for the
          // prefix sum.
          for (int i = 0; i < nshape.length; ++i) if (muldim < nshape[i]) muldim = nshape[i];
          int[] perm = new int[idx.length];
          int[] perm_tmp = new int[idx.length];
          int[] bins = new int[muldim+1];

          long[] strides = new long[nshape.length];
          strides[nshape.length - 1] = 1;
          for (int i = 1; i < nshape.length; ++i) strides[nshape.length - i - 1] = strides[nshape.length - i]*nshape[nshape.length - i];

          for (int i = 0; i < perm.length; ++i) perm[i] = i;

          // LSD radix sort, one stable counting pass per dimension from last to first, so after
          // the final pass the order follows the full row-major index.
          for (int i = 0; i < nshape.length; ++i)
          {
            int dim2 = nshape.length - i - 1;
            // clear bins
            for (int j = 0; j < nshape[dim2] + 1; ++j) bins[j] = 0;

            for (int j = 0; j < idx.length; ++j) ++bins[1 + (int)((idx[j]/strides[dim2]) % nshape[dim2])];

            // Prefix sums turn counts into start offsets; bins[k] then counts up as elements with
            // digit k are placed, keeping the pass stable.
            for (int j = 0; j < nshape[dim2]; ++j) bins[j+1] += bins[j];

            // bin elements
            for (int j = 0; j < idx.length; ++j)
            {
              final int e = perm[j];
              final int k = (int)((idx[e]/strides[dim2]) % nshape[dim2]);

              perm_tmp[bins[k]] = e;
              ++bins[k];
            }
            //swap
            {int[] tmp = perm; perm = perm_tmp; perm_tmp = tmp;}
          }
          {long[] idx_2 = new long[idx.length - 0];
            long[] val_2 = new long[vals.length - 0];
            for (int i = 0; i < idx.length; ++i) idx_2[i] = idx[perm[i]];
            for (int i = 0; i < vals.length; ++i) val_2[i] = vals[perm[i]];
            idx = idx_2;
            vals = val_2;
          }
          return new SliceVariable(m,nshape,idx,vals);
        }
      }
    }
    else
    {

      long[] vals = 	      new long[numinstin];
      long[] vals_out  =     new long[numinstout];

      mvar.inst(0,vals);

      int data_ptr = 0;

      for (int i = 0;i < lb; ++i)
        for (int j = 0;j < ld; ++j)
          for (int k = 0; k < rd; ++k)
          {
            for (int l = 0; l < numtimes; ++l)
            {
              // Dense case: element (i, j, k) is written numtimes times, at positions j, j+ld,
              // j+2*ld along the widened dimension, so every output slot is filled and no index
              // array is needed.
              vals_out[i*(ld_d*rd) + (j + l*ld)*rd + k] = vals[data_ptr];
            }
            ++data_ptr;
          }

      return new SliceVariable(m,nshape,null,vals_out);
    }
  }

  /**
   * Stack a two-dimensional array of variables: each row is stacked along the second dimension,
   * and the resulting rows are stacked along the first dimension.
   *
   * @param vars The variables to stack.
   * @return The stacked variable.
   */
  public static Variable stack(Variable[][] vars)
  {
    Variable[]      stk1 = new Variable[vars.length];
    // Each row is stacked along the second dimension first, then the rows along the first; row
    // results must agree on every dimension but the first.
    for (int i = 0; i < stk1.length; ++i) stk1[i] = dstack(vars[i],1);

    return dstack(stk1,0);
  }


  /**
   * Create a new expression by concatenating expressions vertically.
   *
   * @param v1 first expression.
   * @param v2 second expression.
   * @param v3 third expression.
   * @return The resulting expression.
   */
  public static Variable vstack(Variable v1, Variable v2, Variable v3) { return dstack(new Variable[]{v1,v2,v3},0); }

  /**
   * Create a new expression by concatenating expressions vertically.
   *
   * @param v1 first expression.
   * @param v2 second expression.
   * @return The resulting expression.
   */
  public static Variable vstack(Variable v1, Variable v2) { return dstack(new Variable[]{v1,v2},0); }

  public static Variable vstack(Variable[] v)   { return dstack(v,0); }

  public static Variable hstack(Variable v1, Variable v2, Variable v3) { return dstack(new Variable[]{v1,v2,v3},1); }
  public static Variable hstack(Variable v1, Variable v2) { return dstack(new Variable[]{v1,v2},1); }
  public static Variable hstack(Variable[] v)   { return dstack(v,1); }

  public static Variable stack(Variable v1, Variable v2, Variable v3, int dim) { return dstack(new Variable[]{v1,v2,v3},dim); }
  public static Variable stack(Variable v1, Variable v2, int dim) { return dstack(new Variable[]{v1,v2},dim); }

  /**
   * Stack expressions along given dimension.
   * <p>
   * Given:
   * $$
   * X_i \in \mtxspace{n_1, n_2, \ldots, n_{d_1}}, \ldots, X_k \in \mtxspace{m_1, m_2, \ldots, m_{d_k}}
   * $$
   * and dimension $l$ we produce a matrix $Y$ with dimensions
   * $$
   * Y \in \mtxspace{n_1, n_2, \ldots, l, \ldots, m_{d_k}}
   * $$
   * where entries for $Y(\i,\j,\indvar,\i2,\j2)$ are taken from the appropriate $X_i$, where $\indvar$ ranges over the $l$ dimension.
   *
   * @param dim The dimension along which to stack.
   * @param vars Shapes must match, except for the dim dimension, which must be non-negative.
   * @return The stacked variable.
   */
  public static Variable stack(Variable[] vars, int dim)
  {
    int n = dim;
    // The computed maximum rank n is not used; the call is the same as dstack.
    for (int i = 0; i < vars.length; ++i) if (n < vars[i].getND()) n = vars[i].getND();

    return dstack(vars,dim);
  }


  public static Variable promote(Variable v, int newd)
  {
    // Pads the shape with trailing 1s up to newd; a variable that already has newd or more
    // dimensions is returned unchanged.
    if (newd > v.getND())
    {
      int[] shape = new int[newd];
      {
        int[] oldshape = v.getShape();
        for (int i = 0; i < oldshape.length; ++i) shape[i] = oldshape[i];
        for (int i = oldshape.length; i < shape.length; ++i) shape[i] = 1;
      }
      return v.reshape(shape);
    }
    else return v;
  }

  /**
   * Stack variables along the given dimension.
   *
   * @param vars The variables to stack; they must belong to the same model.
   * @param dim The dimension along which to stack.
   * @return The stacked variable.
   */
  protected static Variable dstack(Variable[] vars, int dim) {
    if (dim < 0) throw new DimensionError("Invalid stacking dimension");

    Model m = null;
    for (int i = 0; i < vars.length; ++i)
    {
      // The model is taken from the first element that has one; later elements with a null model
      // are accepted, and a different non-null model raises ModelError.
      if (m == null)
        m = vars[i].getModel();
      else if (vars[i].getModel() != null && vars[i].getModel() != m)
      {
        privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
        String m1n = (m.getName().length() > 0) ? m.getName() : "?";
        String m2n = (vars[i].getModel().getName().length() > 0) ? vars[i].getModel().getName() : "?";
        buf.a("Variables belong to different models: '");
        buf.a(m1n);
        buf.a("' and '");
        buf.a(m2n);
        buf.a("'");
        throw new ModelError(buf.toString());
      }
    }

    // The model check runs before these shortcuts, so even a single variable is validated; an
    // empty array gives an empty variable.
    if (vars.length == 0) return new NilVariable();
    else if (vars.length == 1)                      return vars[0];

    final int[] numinsts = new int[vars.length];
    for (int i = 0; i < numinsts.length; ++i) numinsts[i] = vars[i].numInst();

    final int D  = dim;

    final int[][] shapes = new int[vars.length][];
    for (int i = 0; i < shapes.length; ++i) shapes[i] = vars[i].getShape();

    final int[] ndims = new int[vars.length];
    for (int i = 0; i < ndims.length; ++i) ndims[i] = shapes[i].length;

    final int[] shape0 = shapes[0];
    final int nd0      = ndims[0];

    int numinst = 0;
    for (int i = 0; i < numinsts.length; ++i) numinst += numinsts[i];

    int oshape_len = D+1;
    for (int i = 0; i < ndims.length; ++i) if (oshape_len < ndims[i]) oshape_len = ndims[i];

    final int[]      oshape = new int[oshape_len];
    for (int i = 0; i < nd0 ; ++i) oshape[i] = shape0[i];
    for (int i = nd0; i < oshape.length ; ++i) oshape[i] = 1;
    // The stacked extent is the sum of each input's extent at D, with a missing dimension counting
    // as 1.
    oshape[D] = 0;

    for (int i = 0; i < vars.length; ++i) oshape[D] += (shapes[i].length > D) ? shapes[i][D] : 1;

    for (int i = 0; i < vars.length; ++i)
    {
      // Check sub shapes
      for (int d = 0; d < shapes[i].length;++d) if (d != D && shapes[i][d] != oshape[d]) throw new DimensionError("Variable dimensions do not match");
      // Dimensions beyond an input's rank are implicitly 1, so the result must also be 1 there
      // except along D.
      for (int d = shapes[i].length; d < oshape.length;++d) if (d != D && 1 != oshape[d]) throw new DimensionError("Variable dimensions do not match");
    }

    long[]   vals = new long[numinst];
    long[] idx    = new long[numinst];

    final int[] Ds = new int[vars.length];
    for (int i = 0,j=0; i < vars.length; ++i, ++j) Ds[j] = (D < shapes[i].length) ? shapes[i][D] : 1;

    int lb = 1; for (int i = 0; i < D; ++i) lb *= (i < shape0.length) ? shape0[i] : 1;
    int ld = 0; for (int j = 0; j < Ds.length; ++j) ld += Ds[j];
    int rd = 1; for (int i = D+1; i < shape0.length; ++i) rd *= shape0[i];

    int ioffset = 0;


    // With nothing before D, each input is one contiguous block of the result, so shifting its
    // indices by the sizes of the earlier inputs keeps global order and no sort is needed.
    if (lb == 1)
    {
      // All dimensions before the stacking dimension have size 1, so each variable is one contiguous block
      long base = 0;
      for (int k = 0; k < vars.length; ++k)
      {
        // Each variable writes its instances straight after the previous ones, starting at ioffset
        // in both arrays.
        vars[k].inst(ioffset,idx,ioffset,vals);
        for (int s = 0; s < numinsts[k]; ++s)
        {
          idx[ioffset] += base;
          ++ioffset;
        }
        base += Set.size(shapes[k]);
      }
      // The index array is kept only when some elements are missing; a fully dense result is
      // stored by values alone.
      return new SliceVariable(m, oshape, (numinst < lb*ld*rd) ? idx : null, vals);
    }
    else
    {
      // Offset in the instance arrays
      int glb_off = 0;
      for (int i = 0; i < vars.length; ++i)
      {
        int numins = vars[i].inst(glb_off,idx,glb_off,vals);
        glb_off += numins;
      }

      int idxperm[] = new int[numinst];
      int perm_tmp[] = new int[numinst];

      final int bases[] = new int[vars.length];
      for (int i = 0; i < bases.length - 1; ++i) bases[i+1] = bases[i] + Ds[i];

      for (int i = 0; i < idxperm.length; ++i) idxperm[i] = i;

      // Map each index into the stacked shape
      int idxptr = 0;
      for (int k = 0; k < vars.length; ++k)
      {
        for (int i = 0; i < numinsts[k]; ++i)
        {
          // Decompose the index in the input's own shape (Ds[k] along D) and re-encode with the
          // total ld, moving the input's D-coordinate up by bases[k], the sum of earlier extents.
          long L = idx[idxptr]/(Ds[k]*rd);
          long C = (idx[idxptr]/(rd))%Ds[k];
          long R = idx[idxptr]%rd;
          idx[idxptr] = L*ld*rd + (C+bases[k])*rd + R;
          ++idxptr;
        }
      }

      int muldim = 1;
      for (int i = 0; i < oshape.length; ++i) if (muldim < oshape[i]) muldim = oshape[i];


      long[] strides = new long[oshape.length];
      strides[oshape.length - 1] = 1;
      for (int i = 1; i < oshape.length; ++i) strides[oshape.length - i - 1] = strides[oshape.length - i]*oshape[oshape.length - i];

      final int sortbins[] = new int[muldim+1];

      // Radix sort the instances by their new linear index
      for (int i = 0; i < oshape.length; ++i)
      {
        int dim2 = oshape.length - i - 1;
        // clear bins
        for (int j = 0; j < oshape[dim2] + 1; ++j) sortbins[j] = 0;

        for (int j = 0; j < idx.length; ++j) ++sortbins[1 + (int)((idx[j]/strides[dim2]) % oshape[dim2])];

        for (int j = 0; j < oshape[dim2]; ++j) sortbins[j+1] += sortbins[j];

        // bin elements
        for (int j = 0; j < idx.length; ++j)
        {
          final int e = idxperm[j];
          final int k = (int)((idx[e]/strides[dim2]) % oshape[dim2]);

          perm_tmp[sortbins[k]] = e;
          ++sortbins[k];
        }
        //swap
        {int[] tmp = idxperm; idxperm = perm_tmp; perm_tmp = tmp;}
      }

      long vals2[] = new long[vals.length];
      for (int i = 0; i < vals2.length; ++i) vals2[i] = vals[idxperm[i]];

      long[] idx2 = null;
      // As above, the index array is kept only when the result is sparse.
      if (numinst < lb*ld*rd)
      {
        idx2 = new long[idx.length];
        for (int i = 0; i < idx2.length; ++i) idx2[i] = idx[idxperm[i]];
      }
      return new SliceVariable(m, oshape, idx2, vals2);
    }
  }
}
