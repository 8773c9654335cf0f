/*
 * Keeps a pool of integer slots, numbered from zero up to the capacity, in two doubly linked
 * lists, free and used, which share the prev and next arrays. Allocation cuts a run of slots from
 * the head of the free list and pushes it onto the head of the used list. The pool grows when too
 * few slots are free. Freeing a block walks it by next links and returns it to the head of the
 * free list. A block is named by its first slot and its size, so callers must keep both.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class LinkedInts {
  /**
   * nfree must equal the length of the free list; validate checks this against both link
   * directions.
   */
  private int nfree, last_free;   // Size of free list
  private int first_free, first_used;
  /**
   * Each slot sits in exactly one list, so one pair of arrays serves both lists; -1 ends a chain
   * in either direction.
   */
  private int[] prev,next; // prev,next for free and used lists

  public LinkedInts(int initialCapacity) {
    // A non-positive capacity falls back to 128, so the arrays are never empty.
    if (initialCapacity <= 0) initialCapacity = 128;

    next = new int[initialCapacity];
    prev = new int[initialCapacity];
    first_used   = -1;
    first_free   = 0;
    last_free    = initialCapacity-1;
    
    // Chains every slot in index order into the free list, so 0 is its head and capacity-1 its
    // tail; the used list starts empty.
    for (int k = 1; k < initialCapacity; ++k) {
      prev[k]=k-1;
      next[k-1]=k;
    }
    prev[0] = -1;
    next[initialCapacity-1]=-1;

    nfree = initialCapacity;
  }

  public LinkedInts() {
    this(128);
  }

  public LinkedInts(LinkedInts li)
  {
    next = Tools.arraycopy(li.next);
    prev = Tools.arraycopy(li.prev);
    first_used = li.first_used;
    first_free = li.first_free;
    last_free  = li.last_free;
    nfree = li.nfree;
  } 

  /**
   * The block must be bsize slots that are currently linked in order from bfirst, as returned by
   * alloc.
   */
  public void free(int bfirst,int bsize) {
    int el = bfirst;
    // Walks to the block's last slot, which is needed to splice it out and attach it.
    for (int k = 0; k < bsize-1; ++k)
      el = next[el];

    // Get around the block
    int inext = next[el];
    int iprev = prev[bfirst];

    // Unlinks the whole block from whatever list holds it, joining its neighbours directly; a
    // block heading the used list hands the head on to its successor.
    if (iprev >= 0) next[iprev] = inext;
    else first_used = inext;
    if (inext >= 0) prev[inext] = iprev;

    // The block becomes the free head, so its first slot loses any predecessor.
    prev[bfirst] = -1;

    // Attach block at head of free list
    
    next[el] = first_free;
    // When the free list was empty the block's last slot becomes last_free.
    if (first_free >= 0) prev[first_free] = el;
    else last_free = el;
    first_free   = bfirst;
    nfree += bsize;
  }

  public int alloc() { return allocblock(1); }
  public int alloc(int cnt) { return allocblock(cnt); }
  /**
   * Writes the new block's slot numbers into sto in list order; they need not be consecutive
   * integers.
   */
  public void alloc(int cnt,int[] sto,int soff) {
    int el = allocblock(cnt);

    for (int k = 0; k < cnt; ++k) {
      sto[soff+k] = el;
      el = next[el];
    }
  }

  public void get(int alloc_head,int cnt,int[] sto,int soff) {
    int el = alloc_head;
    for (int j = 0; j < cnt; ++j) {
      sto[soff+j] = el;
      el = next[el];
    }
  }

  /**
   * Returns the largest slot number among sz slots linked from head, for example slots 5, 2, 9
   * give 9.
   */
  public int maxidx(int head,int sz) {
    int mi  = head;
    int idx = head;
    for (int k = 1; k < sz; ++k) {
      idx = next[idx];
      if (mi < idx) mi = idx;
    }
    return mi;
  }
  
  private int allocblock(int blksize) {
    int capacity = next.length;
    if (nfree < blksize) {
      int cap_incr = blksize - nfree;
      // Growth is max(blksize - nfree, capacity); with capacity 128, nfree 3 and blksize 10 it
      // adds 128 slots, giving capacity 256 and nfree 131.
      if (cap_incr < capacity) cap_incr = capacity;
      recap(capacity+cap_incr);
    }

    // The free head already has prev -1, so it can become the used head without changing prev.
    int ret = first_free;
    int idx = ret;

    for (int k = 0; k < blksize-1; ++k)
      idx = next[idx];
    
    // Get around the block
    first_free = next[idx];
    // Taking the whole free list leaves it empty, so last_free is reset as well.
    if (first_free < 0)
      last_free = -1;
    else
      prev[first_free] = -1;

    // Attach at head of used list
    next[idx] = first_used;
    if (first_used >= 0)
      prev[first_used] = idx;
    first_used = ret;
    
    nfree -= blksize;
    return ret;
  }

  private void recap(int req_cap) {
    int capacity = next.length;
    if (req_cap > capacity) {
      next = CommonTools.resize(next,req_cap);
      prev = CommonTools.resize(prev,req_cap);
      
      // New slots are chained in index order and appended after the old free tail, so existing
      // free order is kept.
      for (int k = capacity; k < req_cap-1; ++k) {
        next[k] = k+1;
        prev[k+1] = k;
      }
      next[req_cap-1] = -1;
      
      prev[capacity] = last_free;
      
      if (last_free < 0)
        first_free = capacity;
      else
        next[last_free] = capacity;

      last_free = req_cap - 1;

      nfree += req_cap-capacity;
    }
  }

  public int capacity() { return next.length; }

  /**
   * Throws on the first inconsistency rather than returning false, so a true result means every
   * check passed.
   */
  public boolean validate() {
    boolean[] used = new boolean[next.length];

    // Follow the used next list
    for (int el = first_used; el >= 0; el = next[el]) {
      used[el] = true;
      if (next[el] >= 0 && used[next[el]])
        throw new UnexpectedError("used list/next is inconsistent");
    }

    // Follow the free next list
    int mnfree = 0;
    for (int el = first_free; el >= 0; el = next[el]) {
      ++mnfree;
      used[el] = true;
      if (next[el] >= 0 && used[next[el]])
        throw new UnexpectedError("free list/next is inconsistent");
    }

    if (mnfree != nfree)
      throw new UnexpectedError("free next list did not contain nfree elements");
    
    // Every slot must have been reached from one list or the other.
    for (int k = 0; k < used.length; ++k)
      if (!used[k])
        throw new UnexpectedError("elements missing from used+free list");

    // Follow the free prev list
    for (int k = 0; k < used.length; ++k)
      used[k] = false;

    mnfree = 0;
    // Rewalks the free list backwards from last_free to check that prev links and the tail agree
    // with the forward walk.
    for (int el = last_free; el >= 0; el = prev[el]) {
      ++mnfree;
      used[el] = true;
      if (prev[el] >= 0 && used[prev[el]])
        throw new UnexpectedError("prev list is inconsistent");
    }

    if (mnfree != nfree)
      throw new UnexpectedError("free prev list did not contain nfree elements");

    return true;
  }
}
