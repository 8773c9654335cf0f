/*
 * Two keys, IsSymPSD and IsTrilPSD, with no further state.
 */
package privelix.fusion;

public enum PSDKey {
  IsSymPSD, IsTrilPSD
}
