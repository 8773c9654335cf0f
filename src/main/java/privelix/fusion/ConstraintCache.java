package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** Works as a cache that transparently corrects varying order of elements, repetition, etc.. This is internal API. */
public final class ConstraintCache {
  
  /** Number of rows in the matrix. */
  public int nrows;          
  /** Number of nonzeros in the matrix. */
  public long nnz;
  /** The array of sub-indexes j. */
  public int[] subj;
  /** The array of of sub-indexes i. */
  public int[] subi;
  /** The array of values. */
  public double[] cof;
  /** The (possibly null) array of constant summands. */
  public double[] bfix;
  
  /** The number of semidefinite nonzeros in the matrix. */
  public long nbarnz;
  /** The array of semidefinite row indexes. */
  public int[] barsubi;
  /** The array of semidefinite column indexes. */
  public int[] barsubj;
  /** The array semidefinite matrix idexes. */
  public int[] barmatidx;
  
  /** The buffer of added terms that are not yet merged. */
  public int[] buffer_subi;
  public int[] buffer_subj;
  public double[] buffer_cof;
  /** The number of entries in the buffer. */
  public long nunordered;
  
  /** Copy constructor. */
  private ConstraintCache(ConstraintCache inner) {
    nrows = inner.nrows;
    nnz = inner.nnz;
    subj = inner.subj != null ? Tools.arraycopy(inner.subj) : null;
    subi = inner.subi != null ? Tools.arraycopy(inner.subi) : null;
    cof = inner.cof != null ? Tools.arraycopy(inner.cof) : null;
    bfix = inner.bfix != null ? Tools.arraycopy(inner.bfix) : null;
    buffer_cof = inner.buffer_cof != null ? Tools.arraycopy(inner.buffer_cof) : null;
    buffer_subj = inner.buffer_subj != null ? Tools.arraycopy(inner.buffer_subj) : null;
    buffer_subi = inner.buffer_subi != null ? Tools.arraycopy(inner.buffer_subi) : null;
    nunordered = inner.nunordered;
    nbarnz =  inner.nbarnz;
    barsubi = inner.barsubi != null ? Tools.arraycopy(inner.barsubi)  : null;
    barsubj = inner.barsubj != null ? Tools.arraycopy(inner.barsubj)  : null;
    barmatidx = inner.barmatidx != null ? Tools.arraycopy(inner.barmatidx) : null;
  }

  /** Configure the constraint cache from the expression data.
   *  @param  ptrb_r  Row index data.
   *  @param  sub  Index data.
   *  @param  val  Value data.
   */
  public ConstraintCache(long[] ptrb_r, double[] val, int[] sub, double[] bfix, int[] b_i, int[] b_j, int[] b_mat) {
    // ptrb_r is a row-pointer array: row r owns entries ptrb_r[r] to ptrb_r[r+1]-1, and the last
    // element is the total term count.
    nrows = ptrb_r.length-1;
    nnz = ptrb_r[ptrb_r.length-1];
    subj = new int[(int)nnz];
    subi = new int[(int)nnz];
    cof = new double[(int)nnz];
    
    // A supplied bfix array is kept by reference, so later adds change the caller's array too.
    if (bfix != null)
      this.bfix = bfix;
    else
      this.bfix = new double[nrows];
    
    if (b_i != null && b_j != null && b_mat != null) {
      // The semidefinite count is the shortest of the three index arrays, so surplus entries in a
      // longer one are ignored.
      nbarnz = b_i.length;
      if (nbarnz > b_j.length) nbarnz = b_j.length;
      if (nbarnz > b_mat.length) nbarnz = b_mat.length;
      barsubi = new int[(int)nbarnz];
      barsubj = new int[(int)nbarnz];
      barmatidx = new int[(int)nbarnz];
      
      Tools.arraycopy(b_i, 0, barsubi, 0, nbarnz);
      Tools.arraycopy(b_j, 0, barsubj, 0, nbarnz);
      Tools.arraycopy(b_mat,0, barmatidx, 0, nbarnz);
    }
    else {
      nbarnz = 0;
      barsubi = null;
      barsubj = null;
      barmatidx = null;
    }

    Tools.arraycopy(sub, 0, subj, 0, nnz);
    Tools.arraycopy(val, 0, cof, 0, nnz);
    
    // Expands the row pointers into one row index per term; e.g. ptrb_r = {0,2,3} gives subi =
    // {0,0,1}.
    for (int r = 0; r < nrows; r++) {
      long idxbeg = ptrb_r[r];
      long idxend = ptrb_r[r+1];
      for (long idx = idxbeg; idx < idxend; ++idx){
        subi[(int)idx] = r;
      }
    }
    
    buffer_cof  = null;
    buffer_subj = null;
    buffer_subi = null;
    nunordered     = 0;
  }
  
  /** Adds fixed terms to the constraints.
   * 
   *  @param extra_bfix Constant terms for all rows.
   */
  protected void unchecked_add_fx(double[] extra_bfix) {
    for (int i = 0; i < nrows; ++i)
      bfix[i]+=extra_bfix[i];
  }
  
  /**
   * Sorts the semidefinite entries by (row, column) and permutes barmatidx the same way so the
   * three arrays stay aligned. Returns the entry count.
   */
  protected long order_barentries() {
    long[] p = new long[(int)(nbarnz > 0 ? nbarnz : 0)];
    for (int i = 0; i < p.length; ++i)
      p[i] = i;
    // Arrays already in order are left unchanged.
    if (!Sort.issorted(p,barsubi,barsubj, 0, nbarnz, false)) {
      Sort.argsort(p, barsubi,barsubj, 0, nbarnz, false);
      {
        // Permute the semidefinite entries into sorted order
        int[] old_barsubi   = barsubi;
        int[] old_barsubj   = barsubj;
        int[] old_barmatidx = barmatidx;
        barsubi   = new int[p.length];
        barsubj   = new int[p.length];
        barmatidx = new int[p.length];
        for (int i = 0; i < p.length; ++i)
          barsubi[i] = old_barsubi[(int)p[i]];
        for (int i = 0; i < p.length; ++i)
          barsubj[i] = old_barsubj[(int)p[i]];
        for (int i = 0; i < p.length; ++i)
          barmatidx[i] = old_barmatidx[(int)p[i]];
      }
    }
    return nbarnz;
  }
  
  /** Adds coordinates of semidefinite terms.
   *
   * @param bsub_i Row indexes.
   * @param bsub_j Column indexes.
   * @param bsub_mat Semidefinite index.
   */
  protected void add_bar(int[] bsub_i, int[] bsub_j,int[] bsub_mat) {
    if (bsub_i != null) {
      int nextmore = bsub_i.length;
      if (bsub_i.length <= nbarnz+nextmore) {
        int[] old_barsubi   = barsubi;
        int[] old_barsubj   = barsubj;
        int[] old_barmatidx = barmatidx;
        
        // Capacity at least doubles, or becomes nbarnz+2*nextmore when doubling would not fit;
        // e.g. 4 held plus 10 added gives 24.
        long nextallocsize = 2*nbarnz;
        if (nextallocsize <= nbarnz+nextmore) nextallocsize = nbarnz+2*nextmore;
        
        barsubi   = new int[(int)nextallocsize];
        barsubj   = new int[(int)nextallocsize];
        barmatidx = new int[(int)nextallocsize];
        
        if (nbarnz > 0) {
          Tools.arraycopy(old_barsubi,0,barsubi,0,nbarnz);
          Tools.arraycopy(old_barsubj,0,barsubj,0,nbarnz);
          Tools.arraycopy(old_barmatidx,0,barmatidx,0,nbarnz);
        }
      }
      
      // bsub_j and bsub_mat are read for as many entries as bsub_i has.
      Tools.arraycopy(bsub_i,0,barsubi,nbarnz,nextmore);
      Tools.arraycopy(bsub_j,0,barsubj,nbarnz,nextmore);
      Tools.arraycopy(bsub_mat,0,barmatidx,nbarnz,nextmore);
      nbarnz+=nextmore;
    }
  }
  
  /** Extend the expression buffer.
   * 
   * @param ptrb_r Row pointer.
   * @param sub Column indexes.
   * @param val Values.
   * @param extra_bfix Constant terms to add, or null.
   */
  protected void unchecked_add_l(long[] ptrb_r, int[] sub, double[] val, double[] extra_bfix) {
    // The buffer grows by the total term count of the new rows; e.g. 5 pending entries plus
    // ptrb_r[nrows] = 3 gives room for 8.
    long nread_est = nunordered + ptrb_r[nrows];
    long nread     = ptrb_r[nrows];

    int[] new_buffer_subi; 
    int[] new_buffer_subj;
    double[] new_buffer_cof;
    
    // The old buffers are reused only when they already hold every pending and new entry;
    // otherwise the pending prefix is copied into fresh arrays.
    if (buffer_cof != null && buffer_cof.length >= nread_est) {
      new_buffer_subi = buffer_subi;
      new_buffer_subj = buffer_subj;
      new_buffer_cof  = buffer_cof;
    }
    else {
      new_buffer_subi = new int[(int)nread_est];
      new_buffer_subj = new int[(int)nread_est];
      new_buffer_cof  = new double[(int)nread_est];
      if (buffer_cof!= null) {
        Tools.arraycopy(buffer_subi, 0, new_buffer_subi, 0, nunordered);
        Tools.arraycopy(buffer_subj, 0, new_buffer_subj, 0, nunordered);
        Tools.arraycopy(buffer_cof,  0, new_buffer_cof,  0, nunordered);
      }
    }
    for (int r = 0; r < nrows; ++r) {
      long idxbeg = ptrb_r[r];
      long idxend = ptrb_r[r+1];
      for (long idx = idxbeg; idx < idxend; ++idx){
        // New entries are placed after the pending ones, so indexes are offset by nunordered, the
        // count before this call.
        new_buffer_subi[(int)(nunordered+idx)] = r;
      }
    }
    
    Tools.arraycopy(sub, 0, new_buffer_subj, nunordered, nread);
    Tools.arraycopy(val, 0, new_buffer_cof,  nunordered, nread);
    
    buffer_subi = new_buffer_subi;
    buffer_subj = new_buffer_subj;
    buffer_cof  = new_buffer_cof;

    if (extra_bfix != null) {
      for (int r = 0; r < nrows; ++r)
        bfix[r]+=extra_bfix[r];
    }

    // Updated only after the copies, since every write above uses the old count as its offset.
    nunordered = nread_est;
  }
  
  /** Updates the current expression with new terms.
   *  Note that the expression buffer is only sorted at the time of a flush call.
   *  
   *  @param ptrb_r  Row index data.
   *  @param sub  Index data.
   *  @param val  Value data.
   */
  public void add(long[] ptrb_r, int[] sub, double[] val, double[] extra_bfix) {
    // ptrb_r must hold nrows+1 offsets, one per row start plus the end; sub and val lengths are
    // not checked here.
    if (ptrb_r.length    != nrows+1)  throw new LengthError("Mismatching expression lengths");
    if (extra_bfix != null && extra_bfix.length != nrows)   throw new LengthError("Mismatching expression lengths");
    
    unchecked_add_l(ptrb_r,sub,val,extra_bfix);
  }
  
  /** Writes the contents of the expression buffers to alternative buffers. 
   * 
   * @param osubi       Output row indexes.
   * @param osubj       Output column indexes.
   * @param oval        Output values. 
   * @param otbfix      Output fixed terms.
   * @return Number of terms written to the output arrays.
   */ 
  public long flush(int[] osubi,int[] osubj,double[] oval,double[] otbfix) {
    long[] p = null;
    // Constant terms are copied out before the early return, so otbfix is filled even when nothing
    // is pending.
    if (bfix != null && otbfix != null) {
      for (int i = 0; i < nrows; ++i)
        otbfix[i] = bfix[i];
    }
    
    // With no pending entries nothing is merged and the stored terms are left as they are.
    if (nunordered == 0) return 0;
    
    boolean sorted = true;
    // Checks whether pending entries are already in (row, column) order, so the sort and the
    // permutation p can be skipped.
    for (int i = 1; i < nunordered && sorted; ++i)
      sorted = (buffer_subi[i-1] <  buffer_subi[i]
      || (buffer_subi[i-1] == buffer_subi[i] && buffer_subj[i-1] <= buffer_subj[i]));
    sorted = sorted || nunordered == 1;
    
    
    // Sort current expression
    if (!sorted) {
      p = new long[(int)nunordered];
      for (int i = 0; i < p.length; ++i)
        p[i] = i;
      CommonTools.argQsort(p, buffer_subi,buffer_subj, 0, nunordered);
    }

    // Sized for the worst case with no coordinate shared, so the merge cannot overrun.
    int[] new_subi = new int[(int)(nunordered+nnz)];
    int[] new_subj = new int[(int)(nunordered+nnz)];
    double[] new_cof = new double[(int)(nunordered+nnz)];
    
      // Merge arrays
    long writepos = 0;
    // Both branches do the same merge; this one reads the buffer directly, the other through the
    // sorted permutation p.
    if (sorted) {
      int new_nnz = 0;
      int i = 0, j = 0;
      // Stored terms are assumed sorted by (row, column). Stored terms that precede any pending
      // one are kept but not written to the outputs.
      for (; j < nnz && i < nunordered;) {
        if (subi[j] <  buffer_subi[i]
        || (subi[j] == buffer_subi[i] && subj[j] < buffer_subj[i])) {
          new_subi[new_nnz] = subi[j];
          new_subj[new_nnz] = subj[j];
          new_cof[new_nnz]  = cof[j];
          ++new_nnz;
          ++j;
        }
        else if (subi[j] > buffer_subi[i]
        || (subi[j] == buffer_subi[i] && subj[j] > buffer_subj[i])) {
          new_subi[new_nnz] = buffer_subi[i];
          new_subj[new_nnz] = buffer_subj[i];
          new_cof[new_nnz]  = buffer_cof[i];
  
          // Only coordinates touched by pending entries are written to osubi, osubj and oval,
          // which must hold at least nunordered entries.
          osubi[(int)writepos] = new_subi[new_nnz];
          osubj[(int)writepos] = new_subj[new_nnz];
          oval [(int)writepos] = new_cof[new_nnz];
          ++writepos;
          ++i;
          ++new_nnz;
        }
        else {
          new_subi[new_nnz] = subi[j];
          new_subj[new_nnz] = subj[j];
          new_cof[new_nnz] = cof[j];
          // All pending entries at the same coordinate are summed into the one stored term, e.g.
          // 1.0 stored plus 2.0 and 3.0 pending gives 6.0.
          for (;j < subi.length && i < nunordered && subi[j] == buffer_subi[i] && subj[j] == buffer_subj[i]; ++i)
            new_cof[new_nnz] += buffer_cof[i];
          ++j;
    
          osubi[(int)writepos] = new_subi[new_nnz];
          osubj[(int)writepos] = new_subj[new_nnz];
          oval [(int)writepos] = new_cof[new_nnz];
          ++writepos;
          ++new_nnz;
        }
      }
      while (j < nnz) {
        new_subi[new_nnz] = subi[j];
        new_subj[new_nnz] = subj[j];
        new_cof[new_nnz] = cof[j];
        ++new_nnz;
        ++j;
      }
      while (i < nunordered) {
        new_subi[new_nnz] = buffer_subi[i];
        new_subj[new_nnz] = buffer_subj[i];
        new_cof[new_nnz] = buffer_cof[i];
        
        osubi[(int)writepos] = new_subi[new_nnz];
        osubj[(int)writepos] = new_subj[new_nnz];
        oval [(int)writepos] = new_cof[new_nnz];
        ++writepos;
        ++i;
        ++new_nnz;
      }
      // The merged arrays become the stored terms and the buffer counts as empty, so the next
      // flush reports only later additions.
      nnz = new_nnz;
    }
    else {
      int new_nnz = 0;
      int i = 0, j = 0;
      for (; j < nnz && i < nunordered;) {
        if (subi[j] <  buffer_subi[(int)p[i]]
        || (subi[j] == buffer_subi[(int)p[i]] && subj[j] < buffer_subj[(int)p[i]])) {
          new_subi[new_nnz] = subi[j];
          new_subj[new_nnz] = subj[j];
          new_cof[new_nnz]  = cof[j];
          ++new_nnz;
          ++j;
        }
        else if (subi[j] > buffer_subi[(int)p[i]]
        || (subi[j] == buffer_subi[(int)p[i]] && subj[j] > buffer_subj[(int)p[i]])) {
          new_subi[new_nnz] = buffer_subi[(int)p[i]];
          new_subj[new_nnz] = buffer_subj[(int)p[i]];
          new_cof[new_nnz]  = buffer_cof[(int)p[i]];
  
          osubi[(int)writepos] = new_subi[new_nnz];
          osubj[(int)writepos] = new_subj[new_nnz];
          oval [(int)writepos] = new_cof[new_nnz];
          ++writepos;
          ++i;
          ++new_nnz;
        }
        else {
          new_subi[new_nnz] = subi[j];
          new_subj[new_nnz] = subj[j];
          new_cof[new_nnz] = cof[j];
          for (;i < nunordered && subi[j] == buffer_subi[(int)p[i]] && subj[j] == buffer_subj[(int)p[i]]; ++i)
            new_cof[new_nnz] += buffer_cof[(int)p[i]];
          ++j;
    
          osubi[(int)writepos] = new_subi[new_nnz];
          osubj[(int)writepos] = new_subj[new_nnz];
          oval [(int)writepos] = new_cof[new_nnz];
          ++writepos;
          ++new_nnz;
        }
      }
      while (j < nnz) {
        new_subi[new_nnz] = subi[j];
        new_subj[new_nnz] = subj[j];
        new_cof[new_nnz] = cof[j];
        ++new_nnz;
        ++j;
      }
      while (i < nunordered) {
        new_subi[new_nnz] = buffer_subi[(int)p[i]];
        new_subj[new_nnz] = buffer_subj[(int)p[i]];
        new_cof[new_nnz] = buffer_cof[(int)p[i]];
        
        osubi[(int)writepos] = new_subi[new_nnz];
        osubj[(int)writepos] = new_subj[new_nnz];
        oval [(int)writepos] = new_cof[new_nnz];
        ++writepos;
        ++i;
        ++new_nnz;
      }
      nnz = new_nnz;
    }

    subi = new_subi;
    subj = new_subj;
    cof  = new_cof;
    
    // Buffer arrays are kept for reuse by later adds; only the count is reset.
    nunordered = 0;
    return writepos;
  }
  
  /** Gives the current number of unflushed expression buffer entries.
   * @return Number of unflushed entries.
   */
  public long numUnsorted() {
    return nunordered;
  }

  @Override
  protected ConstraintCache clone() {
    // Gives a deep copy: every non-null array is copied, so the clone and the original do not
    // share storage.
    return new ConstraintCache(this);
  }
}
