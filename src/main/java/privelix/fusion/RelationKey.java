/*
 * Four relation kinds: EqualsTo, LessThan, GreaterThan and IsFree.
 */
package privelix.fusion;

public enum RelationKey {
  EqualsTo, LessThan, GreaterThan, IsFree
}
