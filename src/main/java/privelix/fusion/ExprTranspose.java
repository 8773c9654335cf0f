/*
 * Transposes a two-dimensional expression. The operand is evaluated onto wrk and its header
 * popped, and the result goes to out with shape (cols, rows) and the same element and term counts.
 * A sparse operand is stably bucketed by column in buffers on tmp, and tmp is cleared at the end;
 * a dense one is read column by column.
 */
package privelix.fusion;

public class ExprTranspose extends BaseExpression {
	private Expression expr;

	public ExprTranspose(Expression expr) {
		// transposeShape rejects any rank other than 2 before the superclass receives the shape.
		super(transposeShape(expr.getShape()));
		this.expr = expr;
	}

	@Override
	public void eval(WorkStack out, WorkStack wrk, WorkStack tmp) {
		expr.eval(wrk, out, tmp);
		wrk.pop_expr();
		final int nd = wrk.nd;
		if (nd != 2)
			throw new DimensionError("Invalid operand dimensions");

		final int shape_base = wrk.shape_base;
		final int nelem = wrk.nelem;
		final int nnz = wrk.nnz;
		final boolean hassp = wrk.hassp;
		final int ptr_base = wrk.ptr_base;
		final int sp_base = wrk.sp_base;
		final int nidxs_base = wrk.nidxs_base;
		final int bfix_base = wrk.bfix_base;
		final int cof_base = wrk.cof_base;
		final int rows = wrk.i32[shape_base];
		final int cols = wrk.i32[shape_base + 1];

		final int[] i32 = wrk.i32;
		final long[] i64 = wrk.i64;
		final double[] f64 = wrk.f64;

		out.alloc_expr(2, nelem, nnz, hassp);
		final int out_ptr_base = out.ptr_base;
		final int out_nidxs_base = out.nidxs_base;
		final int out_sp_base = out.sp_base;
		final int out_cof_base = out.cof_base;
		final int out_bfix_base = out.bfix_base;
		final int out_shape_base = out.shape_base;

		final int[] outi32 = out.i32;
		final long[] outi64 = out.i64;
		final double[] outf64 = out.f64;

		outi32[out_shape_base] = cols;
		outi32[out_shape_base + 1] = rows;

		if (hassp) {
			// Counting sort by column: row[c] ends as the first slot for column c, and perm lists
			// input entries grouped by column, each group in input order.
			final int perm = tmp.alloci32(nelem);
			final int row = tmp.alloci32(cols + 1);
			final int[] tmpi32 = tmp.i32;

			for (int j = 0; j < cols + 1; ++j)
				tmpi32[row + j] = 0;

			for (int i = 0; i < nelem; ++i)
				tmpi32[(int) (row + 1 + i64[sp_base + i] % cols)]++;

			for (int i = 0; i < cols; ++i)
				tmpi32[row + i + 1] += tmpi32[row + i];

			for (int i = 0; i < nelem; ++i) {
				final long col = i64[sp_base + i] % cols;
				tmpi32[perm + tmpi32[(int) (row + col)]] = i;
				tmpi32[(int) (row + col)]++;
			}

			int out_nidxs = 0;
			outi32[out_ptr_base] = 0;
			for (int j = 0; j < nelem; ++j) {
				int i = tmpi32[perm + j];
				for (int k = i32[ptr_base + i]; k < i32[ptr_base + i + 1]; ++k, ++out_nidxs) {
					outi64[out_nidxs_base + out_nidxs] = i64[nidxs_base + k];
					outf64[out_cof_base + out_nidxs] = f64[cof_base + k];
				}
				// Maps index r*cols+c to c*rows+r; in a 2x3 operand, index 4 (row 1, column 1)
				// becomes 1*2+1 = 3.
				long ri = i64[sp_base + i] / cols;
				long ci = i64[sp_base + i] % cols;
				outi32[out_ptr_base + j + 1] = out_nidxs;
				outi64[out_sp_base + j] = ci * rows + ri;
				outf64[out_bfix_base + j] = f64[bfix_base + i];
			}
		}
		else {
			// Columns outer and rows inner, so out_ptr is the transposed row-major position of
			// input position at.
			int out_nidxs = 0, out_ptr = 0;
			outi32[out_ptr_base] = 0;
			for (int j = 0; j < cols; ++j)
				for (int i = 0; i < rows; ++i) {
					int at = i * cols + j;
					for (int k = i32[ptr_base + at]; k < i32[ptr_base + at + 1]; ++k, ++out_nidxs) {
						outi64[out_nidxs_base + out_nidxs] = i64[nidxs_base + k];
						outf64[out_cof_base + out_nidxs] = f64[cof_base + k];
					}
					outf64[out_bfix_base + out_ptr] = f64[bfix_base + at];
					outi32[out_ptr_base + out_ptr + 1] = out_nidxs;
					++out_ptr;
				}
		}

		// Releases the sort buffers taken from tmp.
		tmp.clear();
	}

	private static int[] transposeShape(int[] shape) {
		if (shape.length != 2)
			throw new DimensionError("Invalid operand dimensions");
		return new int[] { shape[1], shape[0] };
	}
	
	@Override
	public String toString() {
		return new privelix.fusion.Utils.StringBuffer().a("ExprTranspose(").a(expr.toString()).a(")").toString();
	}
}
