/*
 * Checks how matrices are built and converted. Sparse triplets come back in row-major order with
 * repeated positions summed, and dense data is read row-major. Diagonal, antidiagonal and block
 * builders place their entries where expected, and constant sparse arrays flatten to ascending
 * linear indexes. Malformed triplets and short output buffers raise the errors the tests name.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MatrixTest {
  @Test
  void sparseTripletsAreSortedAndRepeatsSummed() {
    Matrix s = Matrix.sparse(3, 3, new int[] {2, 0, 2, 1}, new int[] {1, 2, 1, 0}, new double[] {1, 2, 3, 4});
    assertTrue(s.isSparse());
    // Position (2,1) is given twice, and 1 + 3 = 4, so four triplets leave three nonzeros.
    assertEquals(3, s.numNonzeros());
    assertEquals(4.0, s.get(2, 1));
    int[] i = new int[3], j = new int[3];
    double[] v = new double[3];
    s.getDataAsTriplets(i, j, v);
    // Triplets come back row by row: (0,2)=2, (1,0)=4, (2,1)=4.
    assertArrayEquals(new int[] {0, 1, 2}, i);
    assertArrayEquals(new int[] {2, 0, 1}, j);
    assertArrayEquals(new double[] {2, 4, 4}, v);
    // The transpose has 4 at (0,1), 4 at (1,2) and 2 at (2,0), shown in row-major order.
    assertArrayEquals(new double[] {0, 4, 0, 0, 0, 4, 2, 0, 0}, s.transpose().getDataAsArray());
    FlatExpr nd = Expr.constTerm(NDSparseArray.make(s)).eval();
    // In a 3x3, the linear indexes are 0*3+2 = 2, 1*3+0 = 3 and 2*3+1 = 7.
    assertArrayEquals(new long[] {2, 3, 7}, nd.inst);
    assertArrayEquals(new double[] {2, 4, 4}, nd.bfix);
    FlatExpr nd2 = Expr.constTerm(NDSparseArray.make(new int[] {2, 3}, new int[][] {{1, 2}, {0, 1}}, new double[] {5, 7})).eval();
    // In a 2x3, (1,2) has index 5 and (0,1) has index 1, so sorting ascending puts value 7 first.
    assertArrayEquals(new long[] {1, 5}, nd2.inst);
    assertArrayEquals(new double[] {7, 5}, nd2.bfix);
    assertEquals(0, Expr.constTerm(NDSparseArray.make(new int[] {2, 2}, new long[0], new double[0])).eval().inst.length);
  }

  @Test
  void denseDiagonalAndBlocks() {
    Matrix d = Matrix.dense(2, 3, new double[] {1, 2, 3, 4, 5, 6});
    assertEquals(6.0, d.get(1, 2));
    assertArrayEquals(new double[] {1, 4, 2, 5, 3, 6}, d.transpose().getDataAsArray());
    // diag(v, 1) is 3x3 with v on the first superdiagonal: (0,1) = 1 and (1,2) = 2.
    assertArrayEquals(new double[] {0, 1, 0, 0, 0, 2, 0, 0, 0}, Matrix.diag(new double[] {1, 2}, 1).getDataAsArray());
    // The ones sit at (0,2), (1,1) and (2,0).
    assertArrayEquals(new double[] {0, 0, 1, 0, 1, 0, 1, 0, 0}, Matrix.antidiag(3, 1.0, 0).getDataAsArray());
    Matrix b = Matrix.sparse(new Matrix[][] {{Matrix.eye(2), null}, {null, Matrix.ones(1, 1)}});
    // Null blocks count as zero, so a 2x2 identity and a 1x1 one form the 3x3 identity.
    assertArrayEquals(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, b.getDataAsArray());
  }

  @Test
  void badTripletsAreRejected() {
    // Row 2 lies outside a 2x2. The next call gives two rows but one column, and the 2x2 identity
    // has two nonzeros for buffers of length one.
    assertThrows(IndexError.class, () -> Matrix.sparse(2, 2, new int[] {2}, new int[] {0}, new double[] {1}));
    assertThrows(SparseFormatError.class, () -> Matrix.sparse(2, 2, new int[] {1, 0}, new int[] {0}, new double[] {1}));
    assertThrows(LengthError.class, () -> Matrix.eye(2).getDataAsTriplets(new int[1], new int[1], new double[1]));
  }
}
