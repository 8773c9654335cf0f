import java.util.Arrays;

import privelix.fusion.*;

/**
 * A small conic model: choose x >= 0 with x0 + x1 + x2 = 1 that minimizes t + c.x, where t bounds
 * the Euclidean norm of x. Prints the statuses, the objective value and the levels and duals.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Model m = new Model("example");
    Variable x = m.variable("x", 3, Domain.greaterThan(0.0));
    Variable t = m.variable("t");
    Constraint budget = m.constraint("budget", Expr.sum(x.asExpr()), Domain.equalsTo(1.0));
    // t comes first in the stack, so the cone requires t >= ||x||.
    Constraint norm = m.constraint("norm", Expr.vstack(t.asExpr(), x.asExpr()), Domain.inQCone());
    m.objective("cost", ObjectiveSense.Minimize, Expr.add(t.asExpr(), Expr.dot(new double[] {0.1, 0.2, 0.6}, x.asExpr())));
    m.solve();

    System.out.println("problem status: " + m.getProblemStatus());
    System.out.println("primal status:  " + m.getPrimalSolutionStatus());
    System.out.println("dual status:    " + m.getDualSolutionStatus());
    System.out.println("objective:      " + m.primalObjValue() + " (dual " + m.dualObjValue() + ")");
    // q holds four duals for the norm cone: one for t, then one for each element of x.
    double[] level = new double[3], dual = new double[3], b = new double[1], q = new double[4];
    // true reads levels and false reads duals, both written from target[0].
    x.values(0, level, true);
    x.values(0, dual, false);
    budget.values(0, b, false);
    norm.values(0, q, false);
    System.out.println("x level:        " + Arrays.toString(level));
    System.out.println("x dual:         " + Arrays.toString(dual));
    System.out.println("budget dual:    " + b[0]);
    System.out.println("norm dual:      " + Arrays.toString(q));
  }
}
