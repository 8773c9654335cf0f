/*
 * Slices a multidimensional expression down to one half-open index range per dimension. The
 * constructor checks the ranges and fixes the result shape. eval runs the wrapped expression onto
 * pd, reads its header and arrays, and writes onto td a copy that keeps only the elements whose
 * coordinates fall inside every range. It walks the input twice: the first pass counts kept
 * elements and nonzeros to size the td allocations, and the second copies the data and builds a
 * new pointer array.
 */
package privelix.fusion;

/** 
 * An expression representing a slice of an expression. 
 */
public class ExprSlice extends BaseExpression {

  /**
   * Exclusive upper bound per dimension; first holds the inclusive lower bound, and both are
   * indexed like the wrapped expression's shape.
   */
  private int[] last;
  private int[] first;
  private Expression expr;
  
  /**
   * Creates sliced expression.
   * @param expr Expression to slice.
   * @param first Sequence of first elements.
   * @param last Sequence of last elements.
   */
  public ExprSlice( Expression expr , int[] first , int[] last ) {
    // makeShape runs before any field is set, so a bad range throws before the object is built.
    super(makeShape(expr.getShape(), first, last));
    this.expr = expr;
    this.first = first; this.last = last;
  }

  @java.lang.Override
  public void eval(WorkStack td, WorkStack pd, WorkStack cd) {
    // The wrapped expression evaluates with pd as its target, which leaves its result on pd for
    // the pops below.
    expr.eval(pd,td,cd);

    // read info from pd
    int nd = pd.popi32();
    // The pops read the header in this order: dimension count, shape block, element count, maximum
    // nonzero count, sparse flag, then the data blocks.
    int shape_p = pd.popi32(nd);
    int lvalid = pd.popi32();
    int maxlvalid = pd.popi32();
    boolean is_sparse = pd.popi32() != 0;
    int ptrb_p = pd.popi32(lvalid+1);
    int sub_p  = is_sparse ? pd.popi64(lvalid) : -1;
    int firstcoffs = pd.popi64(maxlvalid);
    int firstftoffs = pd.popf64(lvalid);
    int firstfoffs = pd.popf64(maxlvalid);

    int[] i32 = pd.i32;
    long[] i64 = pd.i64;
    double[] f64 = pd.f64;

    // Calculate strides for the original array batch dims
    long[] stride = new long[nd];
    {
      // Strides are row-major. Shape [2,3] gives stride [3,1], so linear index 4 decodes to
      // coordinates (4/3%2, 4/1%3) = (1,1).
      stride[nd-1] = 1;
      for (int i = 1; i < nd; ++i)
        stride[nd-i-1] = stride[nd-i]*i32[shape_p+nd-i];
    }

    // Determine how many nonzeros are in the slice and how many valid elements
    int nnz = 0, validcnt = 0;
    // This counting pass only sizes the td allocations made before the copy pass.
    if(is_sparse)
    {
      for(int ielem = 0; ielem < lvalid; ++ielem)
      {
        boolean good = true;
        for (int i = 0; i < nd; ++i) {
          long idx = i64[sub_p+ielem] / stride[i] % i32[shape_p + i];
          good = good && (idx >= first[i] && idx < last[i]);
        }
        if ( good ) {
          nnz += i32[ptrb_p+ielem+1]-i32[ptrb_p+ielem];
          validcnt += 1;
        }
      }
    }
    else
    {
      // A dense slice keeps every position in its box, so validcnt is the product of the extents;
      // ranges 1:3 and 0:2 give 4.
      validcnt = 1;
      for (int i = 0; i < nd; ++i)
        validcnt *= this.last[i]-this.first[i];

      for(int ielem = 0; ielem < lvalid; ++ielem)
      {
        boolean good = true;
        for (int i = 0; i < nd; ++i) {
          long idx = (ielem/stride[i]) % i32[shape_p + i];
          good = good && (idx >= first[i] && idx < last[i]);
        }
        if ( good ) {
          nnz += i32[ptrb_p+ielem+1]-i32[ptrb_p+ielem];
        }
      }
    }

    int[] newshape = new int[nd];
    for (int i = 0; i < newshape.length; ++i)
      newshape[i] = this.last[i] - this.first[i];

    int firsttoffs = td.allocf64(nnz);

    int firstfoffs_resized = td.allocf64(validcnt);

    int firstcoffs_resized = td.alloci64(nnz);
    int firstcoffs_resized_sub = is_sparse ? td.alloci64(validcnt) : -1;
    int ptrb_resized = td.alloci32(validcnt+1);

    // These are pushed in the reverse of the pop order used at the top of eval, so a consumer pops
    // nd first, then the shape, validcnt, nnz and the flag.
    td.pushi32(is_sparse?1:0);

    td.pushi32(nnz);
    td.pushi32(validcnt);
    for (int i = 0; i < nd; ++i)
      td.pushi32(newshape[i]);
    td.pushi32(nd);

    // These are read after every alloc and push on td, so the references are the arrays those
    // calls left in place.
    int[] const_i32 = td.i32;
    long [] const_i64 = td.i64;
    double[] const_f64 = td.f64;

    // The pointer array starts at 0, and each kept element stores the running count rnext as its
    // end, so element r spans ptrb[r] to ptrb[r+1].
    const_i32[ptrb_resized] = 0;
    
    // calculate the stride of new array for converting ND index to linear index
    long[] newstride = new long[nd];
    {
      newstride[nd-1] = 1;
      for (int i = 1; i < nd; ++i)
        newstride[nd-i-1] = newstride[nd-i]*newshape[nd-i];
    }

    int rnext = 0;
    int roffs = 0;

    // The copy pass repeats the membership test of the counting pass, so rnext ends at nnz and
    // roffs ends at validcnt.
    if(is_sparse) {
      int [] rindex = new int[nd];
      for(int ielem = 0; ielem < lvalid; ++ielem)
	    {
        boolean good = true;
        for (int i = 0; i < nd; ++i) {
          rindex[i] = (int)(i64[sub_p+ielem] / stride[i] % i32[shape_p + i]);
          good = good && (rindex[i] >= first[i] && rindex[i] < last[i]);
        }

        if(good) {
          int kbeg = i32[ptrb_p+ielem];
          int kend = i32[ptrb_p+ielem+1];

          for(int k = kbeg; k < kend; ++k)
          {
            const_i64[firstcoffs_resized+rnext] = i64[firstcoffs+k];
            const_f64[firsttoffs+rnext] = f64[firstfoffs+k];
            ++rnext;
          }

          // Subscripts are renumbered in the sliced shape. With newstride [2,1], rindex [3,5] and
          // first [2,4], the result is 1*2+1*1 = 3.
          long flati = 0l; 
          for ( int i = 0; i < nd; ++i ) {
            flati += newstride[i] * (rindex[i]-first[i]);
          }
          const_i64[firstcoffs_resized_sub + roffs] = flati;

          // Per-element values are read at the source element ielem but stored at the compacted
          // position roffs.
          const_f64[firstfoffs_resized+roffs] = f64[firstftoffs+ielem];
          const_i32[ptrb_resized+roffs+1] = rnext;
          roffs += 1;
        }
	    }
    }
    else
    {
      // No subscripts are written here; kept elements stay in source row-major order.
      for(int ielem = 0; ielem < lvalid; ++ielem)
	    {
        boolean good = true;
        for (int i = 0; i < nd; ++i) {
          long idx = (ielem/stride[i]) % i32[shape_p + i];
          good = good && (idx >= first[i] && idx < last[i]);
        }

        if(good) {
          int kbeg = i32[ptrb_p+ielem];
          int kend = i32[ptrb_p+ielem+1];

          for(int k = kbeg; k < kend; ++k)
          {
            const_i64[firstcoffs_resized+rnext] = i64[firstcoffs+k];
            const_f64[firsttoffs+rnext] = f64[firstfoffs+k];
            ++rnext;
          }

          const_f64[firstfoffs_resized+roffs] = f64[firstftoffs+ielem];
          const_i32[ptrb_resized+roffs+1] = rnext;
          roffs += 1;
        }
	    }
    }
  }

  /**
   * Determines the shape of a sliced Expression.
   */
  private static int[] makeShape(int[] dim, int[] first, int[] last) {
    // Ranges need one bound per dimension and 0 <= first <= last <= size. An empty range, where
    // first equals last, is allowed and gives extent 0.
    if (dim.length != first.length || dim.length != last.length)
      throw new LengthError("Invalid or mismatching index lengths");
    for (int i = 0; i < dim.length; ++i)
      if (first[i] < 0 || last[i] < first[i] || last[i] > dim[i])
        throw new IndexError("Slice is out of bounds");

    int[] res = new int[dim.length];
    for (int i = 0; i < dim.length; ++i)
      res[i] = last[i] - first[i];
    return res;
  }

  /**
  * Return a string representing the expression.
  */
  public String toString() {
    privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
    // Renders as ExprSlice([0:2,1:3],inner), with each range written as first:last.
    buf.a("ExprSlice(").a("["); 
    buf.a(first[0]).a(":"); 
    buf.a(last[0]);
    for (int i = 1; i < first.length; ++i) {
      buf.a(",");
      buf.a(first[i]).a(":"); 
      buf.a(last[i]);
    }
    buf.a("],");
    buf.a(expr.toString());
    return buf.a(")").toString();
  }
}
