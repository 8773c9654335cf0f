/*
 * Solution kinds; task_putxx_slice passes the lowercased name to the task.
 */
package privelix.fusion;

public enum SolutionType {
  Default, Interior, Integer, Basic
}
