package privelix.fusion;

/**
 * Three growable stacks (int, long and double) on which expressions are evaluated. An expression
 * record is laid out, bottom to top, as
 * i32: ptr[nelem+1], hassp, nnz, nelem, shape[nd], nd;
 * i64: nidxs[nnz], then sp[nelem] when hassp;
 * f64: cof[nnz], bfix[nelem].
 * Popping only moves the top, so popped data stays readable until the next allocation.
 */
public class WorkStack {
  public int[] i32 = new int[128];
  public long[] i64 = new long[128];
  public double[] f64 = new double[128];
  public int pi32, pi64, pf64;

  /** Descriptor of the record last handled by alloc_expr, pop_expr or peek_expr. */
  public int nd, shape_base, nelem, nnz, ptr_base, sp_base, nidxs_base, bfix_base, cof_base;
  public boolean hassp;

  public WorkStack() {}

  public int alloci32(int n) {
    // Grows to at least double, so pushes cost amortised constant time. Any reference held to the
    // old array goes stale.
    if (pi32 + n > i32.length) i32 = java.util.Arrays.copyOf(i32, Math.max(2 * i32.length, pi32 + n));
    pi32 += n;
    return pi32 - n;
  }
  public int alloci64(int n) {
    if (pi64 + n > i64.length) i64 = java.util.Arrays.copyOf(i64, Math.max(2 * i64.length, pi64 + n));
    pi64 += n;
    return pi64 - n;
  }
  public int allocf64(int n) {
    if (pf64 + n > f64.length) f64 = java.util.Arrays.copyOf(f64, Math.max(2 * f64.length, pf64 + n));
    pf64 += n;
    return pf64 - n;
  }

  public void pushi32(int v) { i32[alloci32(1)] = v; }
  public int popi32() { return i32[--pi32]; }

  public int popi32(int n) { pi32 -= n; return pi32; }
  public int popi64(int n) { pi64 -= n; return pi64; }
  public int popf64(int n) { pf64 -= n; return pf64; }

  /**
   * The popped values stay in place, so copying them after moving the top still reads the right
   * data.
   */
  public void popi32(int n, int[] dst, int off) { System.arraycopy(i32, popi32(n), dst, off, n); }
  public void popi64(int n, long[] dst, int off) { System.arraycopy(i64, popi64(n), dst, off, n); }
  public void popf64(int n, double[] dst, int off) { System.arraycopy(f64, popf64(n), dst, off, n); }

  public int peeki32() { return i32[pi32 - 1]; }
  public int peeki32(int k) { return i32[pi32 - 1 - k]; }

  public void clear() { pi32 = pi64 = pf64 = 0; }

  /** Reserves a whole record on top and writes its counters; the caller fills the rest. */
  public void alloc_expr(int nd, int nelem, int nnz, boolean hassp) {
    // ptr takes nelem+1 entries, then come hassp, nnz, nelem, the shape and nd. E.g. nd 2 and
    // nelem 4 take 5+3+2+1 = 11 ints.
    ptr_base = alloci32(nelem + 1 + 3 + nd + 1);
    i32[ptr_base] = 0;
    i32[ptr_base + nelem + 1] = hassp ? 1 : 0;
    i32[ptr_base + nelem + 2] = nnz;
    i32[ptr_base + nelem + 3] = nelem;
    shape_base = ptr_base + nelem + 4;
    // nd goes on top so that peek_expr can find the record from the top alone.
    i32[shape_base + nd] = nd;
    // Room for sp is taken only when hassp is set.
    nidxs_base = alloci64(nnz + (hassp ? nelem : 0));
    sp_base = nidxs_base + nnz;
    cof_base = allocf64(nnz + nelem);
    bfix_base = cof_base + nnz;
    this.nd = nd;
    this.nelem = nelem;
    this.nnz = nnz;
    this.hassp = hassp;
  }

  /** Sets the descriptor from the record on top, leaving it there. */
  public void peek_expr() {
    nd = i32[pi32 - 1];
    shape_base = pi32 - 1 - nd;
    nelem = i32[shape_base - 1];
    nnz = i32[shape_base - 2];
    hassp = i32[shape_base - 3] != 0;
    ptr_base = shape_base - 3 - (nelem + 1);
    // Assumes the record is on top of all three stacks; anything pushed after it shifts these
    // bases.
    sp_base = pi64 - (hassp ? nelem : 0);
    nidxs_base = sp_base - nnz;
    bfix_base = pf64 - nelem;
    cof_base = bfix_base - nnz;
  }

  /** Sets the descriptor from the record on top and pops it. */
  public void pop_expr() {
    peek_expr();
    pi32 = ptr_base;
    pi64 = nidxs_base;
    pf64 = cof_base;
  }
}
