/*
 * Holds a symmetric matrix as a flat row-major array of doubles and forms entry-by-entry sums and
 * scalar multiples. Each operation returns a new matrix with a new array, so neither operand
 * changes.
 */
package privelix.fusion;

/** A dim x dim symmetric matrix, stored dense and row-major. */
public class SymmetricMatrix {
  private final int dim;
  private final double[] data;

  protected SymmetricMatrix(int dim, double[] data) {
    this.dim = dim;
    this.data = data;
  }

  public int getdim() { return dim; }

  public SymmetricMatrix add(SymmetricMatrix m) {
    // Only dim is compared, so the loop relies on both arrays having equal length.
    if (m.dim != dim)
      throw new DimensionError("Mismatching dimensions of operands");
    double[] r = new double[data.length];
    for (int k = 0; k < r.length; ++k) r[k] = data[k] + m.data[k];
    return new SymmetricMatrix(dim,r);
  }

  public SymmetricMatrix mul(double v) {
    double[] r = new double[data.length];
    for (int k = 0; k < r.length; ++k) r[k] = v*data[k];
    return new SymmetricMatrix(dim,r);
  }
}
