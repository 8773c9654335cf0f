/*
 * Extracts one triangle of an expression with respect to two dimensions of equal length, storing
 * one result element per triangle cell. eval evaluates the operand into wrk and pops its stacked
 * form. It then splits the shape into five blocks around the two dimensions and counts the terms
 * that fall in the triangle. Next it pushes the result header onto wres, lists the cells' linear
 * indexes and copies each cell's terms and constant. With dim0 < dim1 it keeps cells whose index
 * along the later dimension is at most the index along the earlier one; otherwise it keeps those
 * where it is at least.
 */
package privelix.fusion;

public class ExprDenseTril extends BaseExpression {
  private Expression expr;
  private int dim0, dim1;

  /**
   * Performs no dimension checks; the three-argument constructor delegates here and validates
   * afterwards. The last argument is not read.
   */
  public ExprDenseTril (int dim0_, int dim1_, Expression expr_, int dummy) {
    super(expr_.getShape());
    expr = expr_;
    dim0 = dim0_;
    dim1 = dim1_;
  }

  public ExprDenseTril (int dim0_, int dim1_, Expression expr_) {
    this(dim0_, dim1_, expr_, 1);
    int shape[] = expr.getShape();
    // Equal lengths are needed because the cell count uses steps[1] squared while the
    // upper-triangle loops run i2 up to steps[3].
    if ((dim0 == dim1) ||
        (dim0 < 0 || dim0 >= shape.length) ||
        (dim1 < 0 || dim1 >= shape.length) ||
        (shape[dim0] != shape[dim1]))
      throw new DimensionError("Invalid dimension definitions");
  }

  public void eval(WorkStack wres,
                   WorkStack wrk,
                   WorkStack barSpace) {
    // The operand is evaluated into wrk with wres as scratch, so its result is popped from wrk
    // while the output is built on wres.
    this.expr.eval(wrk,wres,barSpace);

    int[] stacki32    = wrk.i32;
    long[] stacki64    = wrk.i64;
    double[] stackf64 = wrk.f64;

    int dimmin = dim0 < dim1 ? dim0 : dim1;
    int dimmax = dim0 > dim1 ? dim0 : dim1;
    boolean lower = dim0 < dim1;


    // Tear scount, ssub, sptrb ... sptre
    int subval_oval   = wrk.popi32();
    // Pops run in reverse of the push order: dimension count, shape, element count, term count,
    // sparse flag, then the arrays. Here subval_ssubi holds the term count, not an offset.
    int subval_osubi  = wrk.popi32(subval_oval);
    int subval_nval   = wrk.popi32();
    int subval_ssubi  = wrk.popi32();
    boolean subval_spar = wrk.popi32()!=0;
    int subval_optrb = wrk.popi32(subval_nval+1);
    // Element subscripts exist only for a sparse operand; in a dense operand, element k sits at
    // linear index k.
    int subval_ssubi64  = subval_spar ? wrk.popi64(subval_nval) : -1;
    int subval_osubi64  = wrk.popi64(subval_ssubi);
    int subval_ssubf64  = wrk.popf64(subval_nval);
    int subval_osubf64  = wrk.popf64(subval_ssubi);

    // Granularity of steps: before dimmin, dimmin, between, dimmax, after dimmax
    int steps[] = new int[] { 1, 1, 1, 1, 1 };
    {
      for (int i = 0; i < dimmin; ++i)
        steps[0] *= stacki32[subval_osubi + i];

      steps[1] = stacki32[subval_osubi+dimmin];

      for (int i = dimmin+1; i < dimmax; ++i)
        steps[2] *= stacki32[subval_osubi + i];

      steps[3] = stacki32[subval_osubi+dimmax];

      for (int i = dimmax+1; i < subval_oval; ++i)
        steps[4] *= stacki32[subval_osubi + i];
    }

    // Strides of the five blocks in a linear index
    int strides[] = new int[5];
    strides[4] = 1;
    // Row-major strides over the five blocks. For example, shape [2,3,4,3] with dims 1 and 3 gives
    // steps [2,3,4,3,1] and strides [36,12,3,1,1], so the linear index is 36*a + 12*b + 3*c + d.
    for (int i = 1; i < 5; ++i)
      strides[5-i-1] = strides[5-i]*steps[5-i];

    // Find number of non-zeros
    int nval = 0;
    int nsub = 0;
    if (subval_spar) {
      if (lower) {
        for (int k = 0; k < subval_nval; ++k) {
          // idx1 and idx2 are the positions along dimmin and dimmax recovered from the linear
          // subscript; only elements inside the kept triangle add their term counts.
          int idx1 = (int) ((stacki64[subval_ssubi64 + k] / strides[1]) % steps[1]);
          int idx2 = (int) ((stacki64[subval_ssubi64 + k] / strides[3]) % steps[3]);

          if (idx1 >= idx2) {
            nval += stacki32[subval_optrb+k+1]-stacki32[subval_optrb+k];
            ++nsub;
          }
        }
      }
      else {
        for (int k = 0; k < subval_nval; ++k) {
          int idx1 = (int) ((stacki64[subval_ssubi64 + k] / strides[1]) % steps[1]);
          int idx2 = (int) ((stacki64[subval_ssubi64 + k] / strides[3]) % steps[3]);

          if (idx1 <= idx2) {
            nval += stacki32[subval_optrb+k+1]-stacki32[subval_optrb+k];
            ++nsub;
          }
        }
      }
    }
    else {
      int nz = steps[0]*steps[2]*steps[4]*(steps[1]*(steps[1]+1)/2);


      if ( lower ) {
        // For a dense operand, walk every triangle cell and add the length of its term range taken
        // from optrb.
        for (int z = 0; z < steps[0]; ++z)
          for (int i1 = 0; i1 < steps[1]; ++i1)
            for (int is = 0; is < steps[2]; ++is)
              for (int i2 = 0; i2 <= i1; ++i2)
                for (int ic = 0; ic < steps[4]; ++ic) {
                  int idx = z*strides[0] + i1 * strides[1] + is * strides[2] + i2 * strides[3] + ic * strides[4];
                  nval += stacki32[subval_optrb+idx+1] - stacki32[subval_optrb+idx];
                }
      } else {
        for (int z = 0; z < steps[0]; ++z)
          for (int i1 = 0; i1 < steps[1]; ++i1)
            for (int is = 0; is < steps[2]; ++is)
              for (int i2 = i1; i2 < steps[3]; ++i2)
                for (int ic = 0; ic < steps[4]; ++ic) {
                  int idx = z*strides[0] + i1 * strides[1] + is * strides[2] + i2 * strides[3] + ic * strides[4];
                  nval += stacki32[subval_optrb+idx+1] - stacki32[subval_optrb+idx];
                }
      }
    }
    // The result has one element per triangle cell whether or not the operand stores that cell.
    // For example, a 3x3 pair with other blocks of product 2 gives 2*6 = 12 elements.
    nsub = steps[0]*steps[2]*steps[4]*steps[1]*(steps[1]+1)/2;

    // The header is pushed as sparse flag 1, term count, element count, shape and dimension count,
    // the same layout the operand's header was popped from.
    int tmpres_optrb = wres.alloci32(nsub+1);  // sparsity pattern
    wres.pushi32(1);
    wres.pushi32(nval);
    wres.pushi32(nsub);
    for (int i = 0; i < subval_oval; ++i)
      wres.pushi32(stacki32[subval_osubi + i]);
    wres.pushi32(subval_oval);

    int tmpres_osubi   = wres.alloci64(nval);
    int tmpres_denssubi = wres.alloci64(nsub);
    int tmpres_osubf64   = wres.allocf64(nval);
    int tmpres_denssubf64 = wres.allocf64(nsub);

    int[] resi32    = wres.i32;
    long[] resi64   = wres.i64;
    double[] resf64 = wres.f64;

    // Build the indexes of the triangular part
    resi32[tmpres_optrb] = 0;
    // Loops nest in block order and the i2 bounds depend only on i1, so cell indexes come out
    // strictly ascending, which the sparse merge below requires.
    if (lower)
      for (int z = 0, e = 0; z < steps[0]; ++z)
        for (int i1 = 0; i1 < steps[1]; ++i1)
          for (int is = 0; is < steps[2]; ++is)
            for (int i2 = 0; i2 <= i1; ++i2)
              for (int ic = 0; ic < steps[4]; ++ic, ++e) {
                int idx = z*strides[0] + i1 * strides[1] + is * strides[2] + i2 * strides[3] + ic * strides[4];
                resi64[tmpres_denssubi + e] = idx;
              }
    else
        for (int z = 0, e = 0; z < steps[0]; ++z)
          for (int i1 = 0; i1 < steps[1]; ++i1)
            for (int is = 0; is < steps[2]; ++is)
              for (int i2 = i1; i2 < steps[3]; ++i2)
                for (int ic = 0; ic < steps[4]; ++ic, ++e) {
                  int idx = z*strides[0] + i1 * strides[1] + is * strides[2] + i2 * strides[3] + ic * strides[4];
                  resi64[tmpres_denssubi + e] = idx;
                }

    // j counts the terms written so far and becomes each cell's end pointer in optrb.
    int j = 0;
    // This merges ascending operand subscripts with ascending cell indexes. Operand elements
    // outside the triangle are skipped, and cells with no operand element get constant 0 and an
    // empty term range. Matched cells copy the operand's terms and constant.
    if (subval_spar) {
      int d = 0;
      for (int e=0; e < subval_nval && d < nsub;) {
        if (stacki64[subval_ssubi64+e] < resi64[tmpres_denssubi+d])
          ++e;
        else if (stacki64[subval_ssubi64+e] > resi64[tmpres_denssubi+d]) {
          resf64[tmpres_denssubf64+d] = 0.0;
          resi32[tmpres_optrb + d+1] = j;
          ++d;
        }
        else {
          for (int ie = stacki32[subval_optrb+e],
               ye = stacki32[subval_optrb+e+1]; ie < ye; ++ie,++j) {
            resi64[tmpres_osubi + j] = stacki64[subval_osubi64 + ie];
            resf64[tmpres_osubf64 + j] = stackf64[subval_osubf64 + ie];
          }
          resf64[tmpres_denssubf64 +d] = stackf64[subval_ssubf64 + e];
          resi32[tmpres_optrb + d+1] = j;
          ++e; ++d;
        }
      }
      // Cells left over once the operand runs out still need an end pointer and a zero constant.
      for (; d < nsub; ++d) {
        resi32[tmpres_optrb + d + 1] = j;
        resf64[tmpres_denssubf64 + d] = 0.0;
      }
    }
    else {
        // For a dense operand, each cell's linear index addresses its operand element directly.
        for (int d = 0; d < nsub; ++d) {
          long didx = resi64[tmpres_denssubi + d];
          resf64[tmpres_denssubf64+d] = stackf64[(int) (subval_ssubf64 + didx)];
          for (int ie = stacki32[(int) (subval_optrb+didx)],
               ye = stacki32[(int) (subval_optrb+didx+1)]; ie < ye; ++ie,++j) {
            resi64[tmpres_osubi + j] = stacki64[subval_osubi64 + ie];
            resf64[tmpres_osubf64 + j] = stackf64[subval_osubf64 + ie];
          }
          resi32[tmpres_optrb + d + 1] = j;
        }
    }
  }
}
