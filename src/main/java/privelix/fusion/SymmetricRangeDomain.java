package privelix.fusion;

/** A range domain over the elements of a symmetric matrix. */
public class SymmetricRangeDomain {
  protected RangeDomain dom;

  /**
   * Protected, so only this package and subclasses can build one.
   */
  protected SymmetricRangeDomain(RangeDomain dom) { this.dom = dom; }
}
