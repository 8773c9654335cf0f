/*
 * Builds expressions and variable views on one shared model and checks the flat form that eval
 * produces. That form holds the row pointers, the term indexes, the coefficients, the constants
 * and, for sparse results, the ascending row-major indexes of the stored elements. Each new
 * variable takes the next block of terms, so expected arrays can be written by hand from the
 * declaration order. One test also solves a stacked semidefinite model to check that symmetrized
 * sparse blocks keep their elements.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Expressions and variable views, read back in flat form. Term k stands for task variable k-1. */
class ExprTest {
  private final Model m = new Model("e");
  private final Variable x = m.variable("x", 3);          // task variables 1..3, terms 2..4
  private final Variable y = m.variable("y", new int[] {2, 2}); // terms 5..8, row-major

  @Test
  void evalGivesPointersTermsAndConstants() {
    // 2x + 1 gives one term per row, so ptrb is {0,1,2,3}, and a dense result carries no inst
    // array.
    FlatExpr f = Expr.add(Expr.mul(2.0, x.asExpr()), 1.0).eval();
    assertArrayEquals(new long[] {0, 1, 2, 3}, f.ptrb);
    assertArrayEquals(new long[] {2, 3, 4}, f.subj);
    assertArrayEquals(new double[] {2, 2, 2}, f.cof);
    assertArrayEquals(new double[] {1, 1, 1}, f.bfix);
    assertNull(f.inst);
    // In the 2x2 pattern, (1,1) has index 3 and (0,1) has index 1, and they come back in ascending
    // order.
    FlatExpr s = m.variable("s", Domain.unbounded().withShape(2, 2).sparse(new int[][] {{1, 1}, {0, 1}})).asExpr().eval();
    assertArrayEquals(new long[] {1, 3}, s.inst);
  }

  @Test
  void matrixProductsAndDiagonals() {
    Matrix a = Matrix.dense(new double[][] {{1, 2}, {3, 4}});
    FlatExpr ay = Expr.mul(a, y).eval();
    // Entry (i,j) of A*Y is the sum over k of A[i][k] Y[k][j]. Entry (0,0) therefore uses Y00 and
    // Y10 (terms 5 and 7) with weights 1 and 2, and row 1 repeats those terms with weights 3 and
    // 4.
    assertArrayEquals(new long[] {5, 7, 6, 8, 5, 7, 6, 8}, ay.subj);
    assertArrayEquals(new double[] {1, 2, 1, 2, 3, 4, 3, 4}, ay.cof);
    FlatExpr ya = Expr.mul(y, a).eval();
    // Entry (0,0) of Y*A is Y00*1 + Y01*3, hence the coefficients 1 and 3.
    assertArrayEquals(new double[] {1, 3, 2, 4, 1, 3, 2, 4}, ya.cof);
    FlatExpr d = Expr.mulDiag(a, y).eval();          // diag(A*Y)
    // Element i of diag(A*Y) is the sum over k of A[i][k] Y[k][i]. Element 0 is Y00*1 + Y10*2
    // (terms 5 and 7), and element 1 is Y01*3 + Y11*4 (terms 6 and 8).
    assertArrayEquals(new long[] {5, 7, 6, 8}, d.subj);
    assertArrayEquals(new double[] {1, 2, 3, 4}, d.cof);
    FlatExpr dr = Expr.mulDiag(y, a).eval();         // diag(Y*A)
    // Element i of diag(Y*A) is the sum over k of Y[i][k] A[k][i]. Element 0 is Y00*1 + Y01*3
    // (terms 5 and 6), and element 1 is Y10*2 + Y11*4 (terms 7 and 8).
    assertArrayEquals(new long[] {5, 6, 7, 8}, dr.subj);
    assertArrayEquals(new double[] {1, 3, 2, 4}, dr.cof);
    // a sparse operand whose entry (1,1) is a constant only, times diag(2, 3): that entry gives 15
    Variable v = m.variable("v", Domain.unbounded().withShape(2, 2).sparse(new int[][] {{0, 0}}));
    Expression e = Expr.add(v.asExpr(), Expr.constTerm(Matrix.sparse(2, 2, new int[] {1}, new int[] {1}, new double[] {5})));
    FlatExpr ed = Expr.mul(e, Matrix.sparse(2, 2, new int[] {0, 1}, new int[] {0, 1}, new double[] {2, 3})).eval();
    // Only (0,0) and (1,1) are stored, at indexes 0 and 3. Entry (0,0) comes from v alone, so its
    // constant is 0.
    assertArrayEquals(new long[] {0, 3}, ed.inst);
    assertArrayEquals(new double[] {0, 15}, ed.bfix);
    // a scalar times a large sparse matrix: the linear index passes the int range
    FlatExpr big = Expr.mul(Matrix.sparse(50000, 50000, new int[] {49999}, new int[] {49999}, new double[] {2}), m.variable("t").asExpr()).eval();
    // 49999 * 50000 + 49999 is 2,499,999,999, which is above Integer.MAX_VALUE, so the index only
    // survives as a long.
    assertArrayEquals(new long[] {49999L * 50000 + 49999}, big.inst);
  }

  @Test
  void outerProducts() {
    FlatExpr v = Expr.outer(new double[] {1, 2}, x).eval();
    // outer(u, x) of lengths 2 and 3 is a 2x3 result, and each row repeats x's terms scaled by one
    // entry of u.
    assertArrayEquals(new int[] {2, 3}, v.shape);
    assertArrayEquals(new long[] {2, 3, 4, 2, 3, 4}, v.subj);
    FlatExpr e = Expr.outer(x.asExpr(), new double[] {1, 2}).eval();
    // outer(x, u) is 3x2, so each term of x appears twice in its row, with coefficients 1 and then
    // 2.
    assertArrayEquals(new long[] {2, 2, 3, 3, 4, 4}, e.subj);
    assertArrayEquals(new double[] {1, 2, 1, 2, 1, 2}, e.cof);
  }

  @Test
  void reshapingStackingAndPicking() {
    // Transposing the row-major 2x2 swaps Y01 and Y10, giving terms 5, 7, 6, 8.
    assertArrayEquals(new long[] {5, 7, 6, 8}, Expr.transpose(y.asExpr()).eval().subj);
    Variable z = m.variable("z", new int[] {2, 3});                           // terms 9..14
    // The permutation {1,0} turns 2x3 z into a 3x2 result with (j,i) = z(i,j), so row 0 holds
    // terms 9 and 12.
    assertArrayEquals(new long[] {9, 12, 10, 13, 11, 14}, new ExprPermuteDims(new int[] {1, 0}, z.asExpr()).eval().subj);
    // (0,1,2) and (1,2,3) of a sparse 2x3x4 go to (2,0,1) and (3,1,2) of the 4x2x3 result
    Variable w = m.variable("w", Domain.unbounded().withShape(2, 3, 4).sparse(new int[][] {{1, 2, 3}, {0, 1, 2}}));
    // The 4x2x3 result has strides 6, 3 and 1, so (2,0,1) maps to 12 + 0 + 1 = 13 and (3,1,2) maps
    // to 18 + 3 + 2 = 23.
    assertArrayEquals(new long[] {13, 23}, new ExprPermuteDims(new int[] {2, 0, 1}, w.asExpr()).eval().inst);
    // The hstack is 2x4, and each row is a row of Y written twice.
    assertArrayEquals(new long[] {5, 6, 5, 6, 7, 8, 7, 8}, Expr.hstack(y.asExpr(), y.asExpr()).eval().subj);
    assertArrayEquals(new int[] {6}, Expr.vstack(x.asExpr(), x.asExpr()).eval().shape);
    // Summing over axis 0 adds the two rows, so column 0 gets terms 5 and 7 and column 1 gets
    // terms 6 and 8.
    assertArrayEquals(new long[] {5, 7, 6, 8}, Expr.sum(y.asExpr(), 0).eval().subj);
    // pick keeps the listed order, so {2,0} gives terms 4 and then 2.
    assertArrayEquals(new long[] {4, 2}, x.asExpr().pick(new int[] {2, 0}).eval().subj);
    assertArrayEquals(new long[] {3, 4}, x.asExpr().slice(1, 3).eval().subj);
    assertArrayEquals(new int[] {4}, Expr.flatten(y.asExpr()).eval().shape);
    // Shapes {3} and {2,2} differ, so the error is raised while the sum is built, before any eval.
    assertThrows(DimensionError.class, () -> Expr.add(x.asExpr(), y.asExpr()));
  }

  @Test
  void variableViewsAndStacks() {
    Variable sp = m.variable("sp", Domain.unbounded().withShape(2, 3).sparse(new int[][] {{1, 2}, {0, 1}}));
    // sp stores (0,1) and (1,2). Columns 1..3 move them to (0,0) and (1,1) of a 2x2, which are
    // indexes 0 and 3.
    assertArrayEquals(new long[] {0, 3}, sp.slice(new int[] {0, 1}, new int[] {2, 3}).asExpr().eval().inst);
    // The 2x6 hstack stores (0,1), (0,4), (1,2) and (1,5), which are 1, 4, 8 and 11.
    assertArrayEquals(new long[] {1, 4, 8, 11}, Var.hstack(sp, sp).asExpr().eval().inst);
    // The 4x3 vstack shifts the second copy down two rows, so (2,1) is 7 and (3,2) is 11.
    assertArrayEquals(new long[] {1, 5, 7, 11}, Var.vstack(sp, sp).asExpr().eval().inst);
    assertArrayEquals(new long[] {8}, y.index(new int[] {1, 1}).asExpr().eval().subj);
    // Column 1 of y is Y01 and Y11, terms 6 and 8.
    assertArrayEquals(new long[] {6, 8}, y.slice(new int[] {0, 1}, new int[] {2, 2}).asExpr().eval().subj);
    // hrepeat(y, 2) gives the same terms as hstack(y, y).
    assertArrayEquals(new long[] {5, 6, 5, 6, 7, 8, 7, 8}, Var.hrepeat(y, 2).asExpr().eval().subj);
    FlatExpr tp = Var.index_permute_(sp, new int[] {1, 0}).asExpr().eval();   // (0,1) -> (1,0), (1,2) -> (2,1)
    // In the 3x2 result, (1,0) is 1*2 + 0 = 2 and (2,1) is 2*2 + 1 = 5.
    assertArrayEquals(new long[] {2, 5}, tp.inst);
    // Promoting to 2 axes appends a trailing axis of size 1.
    assertArrayEquals(new int[] {3, 1}, Var.promote(x, 2).getShape());
    // Compressing drops the size-1 axes of {1,3,1}.
    assertArrayEquals(new int[] {3}, Var.compress(m.variable(new int[] {1, 3, 1})).getShape());
    assertEquals(0, Var.empty(new int[] {0, 3}).numInst());
    // x has three elements, so index 3 and slice end 4 are out of range, and a 2x2 shape would
    // need four elements.
    assertThrows(IndexError.class, () -> x.index(3));
    assertThrows(SliceError.class, () -> x.slice(2, 4));
    assertThrows(LengthError.class, () -> x.reshape(new int[] {2, 2}));
    // x and y differ in number of axes, and the last vstack joins variables from two different
    // models.
    assertThrows(DimensionError.class, () -> Var.vstack(x, y));
    assertThrows(ModelError.class, () -> Var.vstack(x, new Model().variable(3)));
  }

  @Test
  void symmetrizedSparseBatchesKeepTheirElements() {
    // PSD constraints symmetrize: four sparse 2x2 blocks [[t_k,0],[k+1,t_k]] need t_k >= (k+1)/2
    Variable t = m.variable("t", 4);
    Expression[] blocks = new Expression[4];
    for (int k = 0; k < 4; ++k) {
      // Repeats the scalar t_k into four entries, reshapes them to 2x2 and multiplies by the
      // identity, which gives diag(t_k, t_k).
      Expression d = Expr.mulElm(Matrix.eye(2), Expr.reshape(Expr.repeat(Expr.reshape(t.index(k).asExpr(), 1), 4, 0), 2, 2));
      // Adds the constant k+1 at (1,0) only, then makes each block 1x2x2 so that the four blocks
      // stack along axis 0.
      blocks[k] = Expr.reshape(Expr.add(d, Expr.constTerm(Matrix.sparse(2, 2, new int[] {1}, new int[] {0}, new double[] {k + 1}))), new int[] {1, 2, 2});
    }
    // The 4x2x2 stack is read as four 2x2 matrices. Symmetrizing puts (k+1)/2 off the diagonal,
    // and the matrix is psd when t_k^2 >= ((k+1)/2)^2.
    m.constraint(Expr.stack(0, blocks), Domain.inPSDCone(2, 4));
    m.objective(ObjectiveSense.Minimize, Expr.sum(t.asExpr()));
    m.solve();
    // The objective is (1 + 2 + 3 + 4) / 2 = 5.
    assertEquals(5.0, m.primalObjValue(), 1e-6);
    // stacked below another part, the symmetrized elements keep their places
    Variable z = m.variable("z", Domain.unbounded().withShape(3, 3).sparse(new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}}));
    FlatExpr st = Expr.vstack(new ExprSymmetrize(0, 1, z.asExpr()), Expr.constTerm(Matrix.ones(3, 3))).eval();
    // z's pattern lacks only (2,2), index 8. The 3x3 all-ones constant below it fills indexes 9 to
    // 17, so 8 is the one gap.
    assertArrayEquals(new long[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17}, st.inst);
  }
}
