package privelix.fusion;

/** A linear domain over the elements of a symmetric matrix. */
public class SymmetricLinearDomain {
  protected LinearDomain dom;

  /**
   * Protected, so only this package and subclasses can build one.
   */
  protected SymmetricLinearDomain(LinearDomain dom) { this.dom = dom; }
}
