/*
 * Names four acceptance levels for a solution: Anything, Optimal, Feasible and Certificate.
 */
package privelix.fusion;

public enum AccSolutionStatus {
  Anything, Optimal, Feasible, Certificate
}
