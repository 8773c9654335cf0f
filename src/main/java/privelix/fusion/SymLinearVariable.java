/*
 * Models a dim x dim symmetric variable whose model columns are given for one triangle only, and
 * builds the full square layout handed to ModelVariable by mirroring each off-diagonal entry. The
 * constructor passes the same triangle data to mirror_sp and mirror_idxs, and both expand and sort
 * it the same way, so their results line up entry by entry. flushNames writes element names once
 * per non-empty name, and clone gives the copy the same triangle arrays.
 */
package privelix.fusion;

/** 
    A symmetric linear variable of shape dim x dim within a given model.
    Only one triangle of entries is stored natively; the other is mirrored.
 */

public class SymLinearVariable extends ModelVariable implements SymmetricVariable {
  //target dimension
  private int dim;
  /**
   * Flat positions row*dim+col of the stored triangle entries, or null when the whole triangle is
   * stored.
   */
  private long[] sparsity;
  /**
   * Model column of each stored entry: parallel to sparsity, or in packed row-by-row triangle
   * order when sparsity is null.
   */
  private int[]  nativeidxs;


  /**
   * Set once names have been written, so later calls to flushNames do nothing.
   */
  private boolean names_flushed;
  private String name;
	
	/* Copy constructor.
	 * Used by clone(Model) to copy this variable into another model. */
  private SymLinearVariable(SymLinearVariable mv,Model newmodel) { 
  	super(mv,newmodel);
    this.names_flushed = mv.names_flushed;
    this.name          = mv.name;
    this.sparsity      = mv.sparsity;
    this.nativeidxs    = mv.nativeidxs;
    this.dim           = mv.dim;
	}

  protected SymLinearVariable (Model     m, 
                               String    n, 
                               long      offset, 
                               int       tri_dim,
                               long[]    sparsity,
                               int []    nativeidxs) {
    // ModelVariable receives the square shape, the mirrored sparsity (null in the dense case) and
    // one index per square entry.
    super(m,n,new int[]{tri_dim,tri_dim},
          offset,
          mirror_sp(tri_dim,sparsity),
          mirror_idxs(tri_dim,sparsity,nativeidxs));
    names_flushed = false;
    name = n;
    this.nativeidxs = nativeidxs;
    this.sparsity   = sparsity;
    this.dim        = tri_dim;
  } 



  @Override
  protected void flushNames() {
    Model m = getModel();
    
    if (!names_flushed) {
      // With an empty name nothing is written and names_flushed stays false, so this check runs
      // again on every call.
      if (name.length()>0) {
        
        if (sparsity == null) {
          // In the dense case, i walks nativeidxs in packed triangle order and (r,c) follows it, row
          // by row from the diagonal rightward. For example, with dim=3, i=3 is labelled [1,1].
          for(int i=0,r=0,c=0,len=nativeidxs.length ; i < len; ++i, c = c+1 < dim ? c+1 : ++r) {
            m.varname(nativeidxs[i],
                      name.length()==0?"" : 
                      new Utils.StringBuffer().a(name).a("[").a(r).a(",").a(c).a("]").toString());
          }
        } else {
          // Each stored position is split back into row and column; with dim=3, position 5 is
          // labelled [1,2].
          for(int i=0,len=sparsity.length ; i < len; ++i) {
            m.varname(nativeidxs[i], 
                      new Utils.StringBuffer().a(name).a("[").a(sparsity[i]/dim).a(",").a(sparsity[i]%dim).a("]").toString());
          }
        }
        names_flushed = true;
      }
    }

  }

  @Override
protected ModelVariable clone(Model m) {
	return new SymLinearVariable(this,m);
}



  private static long[] mirror_idxs(int dim,long[] sparsity,int[] nativeidxs) {
      if (sparsity == null) {
          
          // Each native index is stored plus one, and each off-diagonal value fills both (i,j) and
          // (j,i); with dim=2 and nativeidxs {a,b,c} the result is {a+1,b+1,b+1,c+1}.
          long[] _idxs = new long[dim*dim];
           
          for(int i = 0, k = 0; i < dim; ++i) {
              _idxs[i*dim+i] = nativeidxs[k++]+1;
              for(int j = i+1; j < dim; ++j) {
                  _idxs[i*dim+j] = nativeidxs[k]+1;
                  _idxs[j*dim+i] = nativeidxs[k]+1;
                  ++k;
              }
          }
          return _idxs;
      } else {
        
        int tri_len = 0;
        // Within 0..dim*dim-1, the multiples of dim+1 are exactly the diagonal positions (0, 4 and
        // 8 when dim=3), which count once; every other entry also gets a mirror.
        for(int i = 0, len = sparsity.length; i < len; ++i)
          tri_len += sparsity[i] % (dim+1) == 0 ? 1 : 2;
        
        long[]   tri_sparsity   = new long[tri_len];
        long[]   tri_nativeidxs = new long[tri_len];

        // fill the mirrored sparsity and nativeidxs arrays
        for(int i = 0, _p = 0, len = sparsity.length; i < len; ++i) {
          // An off-diagonal entry is followed by its transpose; with dim=3, position 1 (row 0, col
          // 1) also adds position 3.
          long row = sparsity[i]/dim, col = sparsity[i]%dim;
          
          tri_sparsity[_p]   = sparsity[i];
          tri_nativeidxs[_p] = nativeidxs[i] + 1;
          ++_p;
          if (row != col) {
            tri_sparsity[_p]   = col*dim + row;
            tri_nativeidxs[_p] = nativeidxs[i] + 1;
            ++_p;
          }
        }
          
        // sort the indexes by sparsity
        long[] order = new long[tri_len];
        for(int i = 0; i < tri_len; ++i)
          order[i] = i;
        // Sorting positions by flat index puts the native indices in ascending square order, which
        // matches the order mirror_sp returns.
        CommonTools.argQsort(order, tri_sparsity, null, 0L, tri_len);

        long[] res = new long[tri_len];
        for(int i = 0; i < tri_len; ++i)
          res[i] = tri_nativeidxs[(int) order[i]];
        return res;
      }
  }

  /**
   * Performs the same expansion and sort as mirror_idxs but returns the positions themselves, and
   * null for a dense triangle.
   */
  private static long[] mirror_sp(int dim,long[] sparsity) {
    if (sparsity == null) 
      return null;
    else {
      int tri_len = 0;
      for(int i = 0, len = sparsity.length; i < len; ++i)
        tri_len += sparsity[i] % (dim+1) == 0 ? 1 : 2;
        
      long[]   tri_sparsity   = new long[tri_len];

      // fill the mirrored sparsity array
      for(int i = 0, _p = 0, len = sparsity.length; i < len; ++i) {
        long row = sparsity[i]/dim, col = sparsity[i]%dim;
          
        tri_sparsity[_p]   = sparsity[i];
        ++_p;
        if (row != col) {
          tri_sparsity[_p]   = col*dim + row;
          ++_p;
        }
      }
          
      // sort the indexes by sparsity
      long[] order = new long[tri_len];
      for(int i = 0; i < tri_len; ++i)
        order[i] = i;
      CommonTools.argQsort(order, tri_sparsity, null, 0L, tri_len);

      long[] res = new long[tri_len];
      for(int i = 0; i < tri_len; ++i)
        res[i] = tri_sparsity[(int) order[i]];
      return res;
    }
  }
}
