/*
 * Two objective directions, passed to objective to minimize or maximize.
 */
package privelix.fusion;

public enum ObjectiveSense {
  Minimize, Maximize
}
