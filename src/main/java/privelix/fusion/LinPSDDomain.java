/*
 * Stores a domain shape and which axis is the cone dimension; the shape-only constructor uses the
 * last axis.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class LinPSDDomain {
  protected int     conedim;
  protected int[]   shape;

  protected LinPSDDomain(int[] _shape, int _conedim) {
    conedim = _conedim;
    shape   = Tools.arraycopy(_shape);
  }

  protected LinPSDDomain(int[] _shape) {
    shape   = Tools.arraycopy(_shape);
    conedim = shape.length - 1;
  }

  protected LinPSDDomain() {
    conedim = 0;
    shape   = null;
  }
}
