/*
 * Solution statuses, looked up by name from the task's primal and dual status strings.
 */
package privelix.fusion;

public enum SolutionStatus {
  Undefined, Unknown, Optimal, Feasible, Certificate, IllposedCert
}
