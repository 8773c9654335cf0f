package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 *  <p> A generic implementation of
 *  <em>Linked blocks</em>. Each block is an array of integers.
 *
 *
 */
public class LinkedBlocks {
  /**
   * For block bi, bfirst is its first index in ints and bsize its length; free() sets both to -1.
   */
  private int[] bfirst,bsize;
  private LinkedInts blocks,ints;

  /**
   *  <p>
   *  Creates an empty <em>Linked blocks</em> structure.
   */
  public LinkedBlocks() { this(0); }

  /**
   *  <p>
   *  Creates an empty <em>Linked blocks</em> structure using
   *  initially allocated arrays with size <code>size</code>.
   *
   * @param size Initial size
   */
  public LinkedBlocks(int size) {
    ints   = new LinkedInts(size);
    // Block ids come from blocks; alloc grows bsize and bfirst to its capacity.
    blocks = new LinkedInts(128);
    bsize  = new int[128];
    bfirst = new int[128];
  }

  public LinkedBlocks(LinkedBlocks b) {
    ints   = new LinkedInts(b.ints);
    blocks = new LinkedInts(b.blocks);
    bsize  = Tools.arraycopy(b.bsize);
    bfirst = Tools.arraycopy(b.bfirst);
  }

  /**
   * <p> Frees block identified by <code>bi</code>.
   * @param bi Block to free.
   */
  public void free(int bi) {
    int i=bfirst[bi];

    // A zero-size block owns no ints, so nothing is returned to ints.
    if (bsize[bi] > 0)
      ints.free(i,bsize[bi]);
    bsize[bi]  = -1;
    bfirst[bi] = -1;

    blocks.free(bi,1);
  }

  /**
   * <p> Allocates new block of size <code>size</code>.
   * @return New block block identfier.
   * @param size Initial size for this block.
   */
  public int alloc(int size) {
    // Size 0 reserves no storage and records -1 as the first index.
    int i  = size>0 ? ints.alloc(size) : -1;
    int bi = blocks.alloc();

    // Grow before the write below, because bi may lie past the old array end; existing entries are
    // copied over.
    if (blocks.capacity() > bsize.length) {
      int[] tbsize  = new int[blocks.capacity()];
      int[] tbfirst = new int[blocks.capacity()];

      Tools.arraycopy(bsize,0,tbsize,0,bsize.length);
      Tools.arraycopy(bfirst,0,tbfirst,0,bfirst.length);

      bsize  = tbsize;
      bfirst = tbfirst;
    }

    bfirst[bi] = i;
    bsize [bi] = size;

    return bi;
  }

  /**
   * <p> Returns the largest key (index) in use in a block.
   * @param bi Block identifier.
   * @return Largest key (index).
   */
  public int maxidx(int bi) {
    return ints.maxidx(bfirst[bi],bsize[bi]);
  }

  /**
   * <p> Iterates data in block with ID <code>bi</code> and
   * appends integers to the array <code>{@code dst[dst_offset]},{@code dst[dst_offset+1]},... {@code dst[dst_offset+number of elements in a block]}</code>
   *
   * @param bi         Block ID.
   * @param dst        Destination array.
   * @param dst_offset Offset in destination array.
   */
  public void get(int bi,int[] dst,int dst_offset) {
    ints.get(bfirst[bi],bsize[bi],dst,dst_offset);
  }

  /**
   * <p>
   * The number of blocks in memory. Includes both used and unused blocks.
   *
   * @return number of blocks in memory.
   */
  public int numblocks() { return bsize.length; }

  /**
   * <p> Returns the size of a block.
   * @param bi Block ID.
   * @return Block size
   */
  public int blocksize(int bi) { return bsize[bi]; }

  /**
   * Capacity of the integer storage, not the number of blocks.
   */
  public int capacity() {
    return ints.capacity();
  }

  public boolean validate() {
    return ints.validate() && blocks.validate();
  }
}
