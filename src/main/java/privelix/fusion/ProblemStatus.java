/*
 * Problem statuses; the solution reader maps the task's status strings to these names with
 * valueOf.
 */
package privelix.fusion;

public enum ProblemStatus {
  Unknown, PrimalAndDualFeasible, PrimalFeasible, DualFeasible, PrimalInfeasible, DualInfeasible, PrimalAndDualInfeasible, IllPosed, PrimalInfeasibleOrUnbounded
}
