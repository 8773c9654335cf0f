/*
 * Represents a symmetric dim by dim model variable whose storage covers only the upper triangle,
 * either in full or at listed sparse positions, and expands that storage into full matrix form for
 * its ModelVariable base. The constructor passes the results of mirror_sp and mirror_idxs to the
 * base. As a result, each off-diagonal entry appears at both (r,c) and (c,r), and both cells refer
 * to the same native index. The triangle data is also kept in fields, for flushNames to register
 * element names once and for clone to copy.
 */
package privelix.fusion;

public class SymRangedVariable extends ModelVariable implements SymmetricVariable
{
    
  private int dim;
  
  /**
   * Flat row*dim+col positions of the stored entries, or null when every upper-triangle entry is
   * stored; nativeidxs runs parallel to it, or to the row-by-row triangle walk when it is null.
   */
  private long[] sparsity;
  private int[]  nativeidxs;

  private boolean names_flushed;
  private String  name;

  /**
   * Copy for another model; the arrays are shared with v by reference, not duplicated.
   */
  private SymRangedVariable(SymRangedVariable v, Model m)
  {
    super(v,m);
    this.names_flushed = v.names_flushed;
    this.name = v.name;
    this.sparsity = v.sparsity;
    this.nativeidxs = v.nativeidxs;
    this.dim = v.dim;
  }

  protected SymRangedVariable(Model m,
                              String name,
                              long startindex,
                              int dim,
                              long[] sparsity,
                              int[]  nativeidxs)
  {
    super(m,
          name,
          new int[]{dim,dim},
          startindex,
          mirror_sp(dim,sparsity),
          mirror_idxs(dim,sparsity,nativeidxs));
    this.names_flushed = false;
    this.name          = name;
    this.nativeidxs    = nativeidxs;
    this.sparsity      = sparsity;
    this.dim           = dim;
  }

  /**
   * Both bound duals come from dual_lu, with the flag false for the upper bound and true for the
   * lower.
   */
  protected void   dual_u(int subi, double[] dualu) throws SolutionError { this.dual_lu(subi,dualu,false); }
  protected void   dual_l(int subi, double[] duall) throws SolutionError { this.dual_lu(subi,duall,true);  }

  protected void flushNames()
  {
    Model m = this.getModel();
    // Names are sent to the model only once, and only when the variable has a non-empty name.
    if (!names_flushed && name.length() > 0)
    {
      // Dense case: the native index array walks the upper triangle row by row from the diagonal,
      // and (r,c) follows it.
      if (this.sparsity == null)
      {
        for (int i = 0, r = 0, c = 0, e = this.nativeidxs.length; i < e; ++i, c = c+1 < dim ? c+1 : ++r)
          m.varname(this.nativeidxs[i], name.length() == 0 ? "" : new Utils.StringBuffer().a(name).a("[").a(r).a(",").a(c).a("]").toString());
      }
      else
      {
        // Each flat position is split into row (quotient) and column (remainder), so 7 with dim 3
        // is named [2,1].
        for (int i = 0, e = this.sparsity.length; i < e; ++i)
          m.varname(this.nativeidxs[i], new Utils.StringBuffer().a(name).a("[").a(this.sparsity[i] / dim).a(",").a(this.sparsity[i] % dim).a("]").toString());
      }

      names_flushed = true;
    }
  }

  protected ModelVariable clone(Model m)
  {
    return new SymRangedVariable(this,m);
  }

  /**
   * Builds the full-matrix list of native indices, each stored one higher than its value in src.
   */
  private static long[] mirror_idxs(int dim,long[] sparsity,int[] src)
  {
    if (sparsity == null)
    {
      long[] res  = new long[dim*dim];
      int    ptr  = 0;
      
      for (int i = 0; i < dim; ++i)
      {
        // Dense trace for dim 2 and src {a,b,c}: the result is {a+1,b+1,b+1,c+1}, with the
        // off-diagonal index shared by both mirrored cells.
        res[i*dim+i] = src[ptr++]+1;
        for (int j = i+1; j < dim; ++j)
        {
          res[i*dim+j] = src[ptr]+1;
          res[j*dim+i] = src[ptr]+1;
          ++ptr;
        }
      }

      return res;
    }
    else
    {
      int cnt = 0;
      for (int i = 0, e = sparsity.length; i < e; ++i)
        cnt += sparsity[i]%(dim+1) == 0 ? 1 : 2;

      long[] val = new long[cnt];
      long[] idx = new long[cnt];

      for (int i = 0, ptr = 0, e = sparsity.length; i < e; ++i)
      {
        long x = sparsity[i] / dim;
        long y = sparsity[i] % dim;

        idx[ptr] = sparsity[i];
        val[ptr] = 1+ src[i];
        ++ptr;

        if (x != y)
        {
          idx[ptr] = y*dim+x;
          val[ptr] = 1 + src[i];
          ++ptr;
        }
      }

      // identity permutation, sorted by the mirrored indexes
      long[] tmp = new long[cnt];
      for (int i = 0; i < cnt; ++i)
        tmp[i] = i;
      CommonTools.argQsort(tmp,idx,null,0,cnt);
      // Values are gathered through the sorted permutation so they line up position by position
      // with mirror_sp, which sorts the same keys.
      for (int i = 0; i < cnt; ++i)
        tmp[i] = val[(int)tmp[i]];
      
      return tmp;
    }
  }

  /**
   * Returns the sorted full-matrix positions, or null for the dense case; for dim 3 and sparsity
   * {1,4}, 1 is (0,1) and adds its mirror 3, while 4 is diagonal, giving {1,3,4}.
   */
  private static long[] mirror_sp(int dim,long[] sparsity)
  {
    if (sparsity == null)
      return null;
    else
    {
      int cnt = 0;
      for (int i = 0, e = sparsity.length; i < e; ++i)
        cnt += sparsity[i]%(dim+1) == 0 ? 1 : 2;

      long[] res = new long[cnt];
      for (int i = 0, ptr = 0, e = sparsity.length; i < e; ++i)
      {
        long x = sparsity[i] / dim;
        long y = sparsity[i] % dim;

        res[ptr++] = sparsity[i];
        
        if (x != y)
          res[ptr++] = y*dim+x;
      }
      
      // identity permutation, sorted by the mirrored indexes
      long[] tmp = new long[cnt];
      for (int i = 0; i < cnt; ++i)
        tmp[i] = i;
      CommonTools.argQsort(tmp,res,null,0,cnt);
      for (int i = 0; i < cnt; ++i)
        tmp[i] = res[(int)tmp[i]];
      
      return tmp;
    }
  }
}
