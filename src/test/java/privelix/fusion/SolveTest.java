/*
 * Solves linear, ranged, conic, semidefinite, mixed-integer, infeasible and unbounded models. It
 * compares levels, duals, objective values and statuses with answers worked by hand. The level and
 * values helpers size a buffer from the variable or constraint and read from offset 0. They throw
 * SolutionError when the selected solution is undefined, or is a certificate that has not been
 * accepted.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Models of every kind solved and read back, against answers worked by hand. */
class SolveTest {
  /**
   * The default absolute tolerance; some checks use a tighter or a looser one.
   */
  static final double TOL = 1e-6;

  static double[] level(Variable v) {
    double[] r = new double[(int) v.getSize()];
    v.values(0, r, true);
    return r;
  }

  static double[] values(Constraint c, boolean primal) {
    double[] r = new double[c.getSize()];
    c.values(0, r, primal);
    return r;
  }

  @Test
  void linearProgramLevelsAndDuals() {
    // max 3x + 2y, x + y <= 4, x + 3y <= 6, x <= 3, x,y >= 0: x = 3, y = 1, value 11
    Model m = new Model("lp");
    Variable x = m.variable("x", 2, Domain.greaterThan(0.0));
    // The rows of A*x are x0 + x1 <= 4 and x0 + 3 x1 <= 6, and both are tight at (3,1).
    Constraint c = m.constraint("c", Expr.mul(Matrix.dense(new double[][] {{1, 1}, {1, 3}}), x), Domain.lessThan(new double[] {4, 6}));
    Constraint c3 = m.constraint(x.index(0).asExpr(), Domain.lessThan(3.0));
    m.objective("profit", ObjectiveSense.Maximize, Expr.dot(new double[] {3, 2}, x.asExpr()));
    m.solve();
    assertEquals(ProblemStatus.PrimalAndDualFeasible, m.getProblemStatus());
    assertEquals(SolutionStatus.Optimal, m.getPrimalSolutionStatus());
    assertEquals(11.0, m.primalObjValue(), TOL);
    // At the optimum the primal and dual values agree.
    assertEquals(11.0, m.dualObjValue(), TOL);
    assertArrayEquals(new double[] {3, 1}, level(x), TOL);
    // 3 + 1 = 4 and 3 + 3 = 6.
    assertArrayEquals(new double[] {4, 6}, values(c, true), TOL);
    double[] y = values(c, false), y3 = values(c3, false);
    // stationarity of y: y1 + y2 + y3 = 3, y1 + 3 y2 = 2, all nonnegative
    assertEquals(3.0, y[0] + y[1] + y3[0], TOL);
    assertEquals(2.0, y[0] + 3 * y[1], TOL);
  }

  @Test
  void rangedVariablesAndConstraintsWithBoundDuals() {
    // min x0 - 3 x1, x in [1,2]: x0 at its lower bound (dual 1), x1 at its upper (dual -3)
    Model m = new Model();
    // An inRange domain gives a RangedVariable, which reads its lower and upper bound duals
    // separately.
    RangedVariable x = (RangedVariable) m.variable("x", 2, Domain.inRange(1.0, 2.0));
    Constraint c = m.constraint(Expr.sum(x.asExpr()), Domain.inRange(0.0, 10.0));
    m.objective(ObjectiveSense.Minimize, Expr.dot(new double[] {1, -3}, x.asExpr()));
    m.solve();
    assertArrayEquals(new double[] {1, 2}, level(x), TOL);
    double[] l = new double[2], u = new double[2];
    x.dual_l(0, l);
    x.dual_u(0, u);
    // x0 rests on its lower bound with reduced cost 1, and x1 on its upper with -3, so each
    // inactive bound reads 0.
    assertArrayEquals(new double[] {1, 0}, l, TOL);
    assertArrayEquals(new double[] {0, -3}, u, TOL);
    // 1 + 2 = 3 lies inside [0,10].
    assertArrayEquals(new double[] {3}, values(c, true), TOL);
    Variable sp = m.variable("sp", Domain.inRange(0.0, 1.0).withShape(3).sparse(new int[][] {{0}, {2}}));
    // Only the two listed elements of the length-3 variable are stored.
    assertEquals(2, sp.numInst());
  }

  @Test
  void boundsLandOnTheirElements() {
    // bounds from matrices, lower then upper; sparse bounds given out of row-major order
    Model m = new Model();
    // Maximising the sum pushes every stored element to its upper bound.
    Variable r = m.variable("r", new int[] {1, 2}, Domain.inRange(new double[][] {{0, 0}}, new double[][] {{1, 2}}));
    Variable q = m.variable("q", new int[] {1, 2}, Domain.inRange(Matrix.dense(1, 2, -1.0), Matrix.dense(1, 2, new double[] {3, 4})));
    Variable s = m.variable("s", new int[] {3, 3}, Domain.sparse(Domain.lessThan(new double[] {1, 2, 3}, new int[] {3, 3}),
                                                                 new int[][] {{2, 1}, {0, 0}, {1, 2}}));
    m.objective(ObjectiveSense.Maximize, Expr.add(Expr.add(Expr.sum(r.asExpr()), Expr.sum(q.asExpr())), Expr.sum(s.asExpr())));
    m.solve();
    assertArrayEquals(new double[] {1, 2}, level(r), TOL);
    assertArrayEquals(new double[] {3, 4}, level(q), TOL);
    // Bound k goes to the k-th listed index: (2,1)=1 at 7, (0,0)=2 at 0 and (1,2)=3 at 5, and
    // elements outside the pattern read 0.
    assertArrayEquals(new double[] {2, 0, 0, 0, 0, 3, 0, 1, 0}, level(s), TOL);
  }

  @Test
  void quadraticCones() {
    // distance from (1,2) to the line x0 + x1 = 1 is sqrt(2)
    Model m = new Model();
    Variable t = m.variable("t"), x = m.variable("x", 2);
    m.constraint(Expr.sum(x.asExpr()), Domain.equalsTo(1.0));
    // The cone makes t >= ||x - (1,2)||.
    m.constraint("q", Expr.vstack(t.asExpr(), Expr.sub(x.asExpr(), new double[] {1, 2})), Domain.inQCone());
    m.objective(ObjectiveSense.Minimize, t.asExpr());
    m.solve();
    assertEquals(Math.sqrt(2), m.primalObjValue(), TOL);
    // Projecting (1,2) onto x0 + x1 = 1 subtracts (1,1) and gives (0,1).
    assertArrayEquals(new double[] {0, 1}, level(x), TOL);
    // rotated: 2 * v0 * 1 >= v2^2 with v0 <= 2 gives v2 = 2; v0's bound dual is 1/sqrt(2 v0) = 0.5
    Model r = new Model();
    Variable v0 = r.variable("v0", Domain.lessThan(2.0)), v2 = r.variable("v2");
    r.constraint(Expr.vstack(v0.asExpr(), Expr.constTerm(1.0), v2.asExpr()), Domain.inRotatedQCone());
    r.objective(ObjectiveSense.Maximize, v2.asExpr());
    r.solve();
    assertEquals(2.0, r.primalObjValue(), TOL);
    double[] d = new double[1];
    v0.values(0, d, false);
    // Only the size of the dual is compared.
    assertEquals(0.5, Math.abs(d[0]), TOL);
    // cones down the columns of a 3x2 variable: x00 >= |(3,4)|, x01 >= |(0,1)|
    Model a = new Model();
    // axis(0) makes each column a cone whose first entry is the head.
    Variable z = a.variable("z", new int[] {3, 2}, Domain.inQCone().axis(0));
    // Rows 1 and 2 are fixed column by column: (3,4) in column 0 and (0,1) in column 1.
    a.constraint(z.slice(new int[] {1, 0}, new int[] {3, 2}).asExpr(), Domain.equalsTo(new double[][] {{3, 0}, {4, 1}}));
    a.objective(ObjectiveSense.Minimize, Expr.sum(z.slice(new int[] {0, 0}, new int[] {1, 2}).asExpr()));
    a.solve();
    // The heads are 5 and 1, which sum to 6.
    assertEquals(6.0, a.primalObjValue(), TOL);
  }

  @Test
  void exponentialAndPowerCones() {
    Model e = new Model();     // x0 >= x1 exp(x2/x1) with x1 = 1, x2 = 1: x0 = e
    Variable v = e.variable("v", 3, Domain.inPExpCone());
    e.constraint(v.slice(1, 3).asExpr(), Domain.equalsTo(new double[] {1, 1}));
    e.objective(ObjectiveSense.Minimize, v.index(0).asExpr());
    e.solve();
    // The exponential and power cone answers use the looser tolerance 1e-5.
    assertEquals(Math.E, e.primalObjValue(), 1e-5);
    Model de = new Model();    // dual cone: x0 >= -x2 exp(x1/x2 - 1) with x1 = 0, x2 = -1: 1/e
    Variable w = de.variable("w", 3, Domain.inDExpCone());
    de.constraint(w.slice(1, 3).asExpr(), Domain.equalsTo(new double[] {0, -1}));
    de.objective(ObjectiveSense.Minimize, w.index(0).asExpr());
    de.solve();
    // -(-1) * exp(0/(-1) - 1) = exp(-1).
    assertEquals(Math.exp(-1), de.primalObjValue(), 1e-5);
    Model p = new Model();     // sqrt(4 * 9) >= |z|: z = 6
    Variable u = p.variable("u", 3, Domain.inPPowerCone(0.5));
    p.constraint(u.slice(0, 2).asExpr(), Domain.equalsTo(new double[] {4, 9}));
    p.objective(ObjectiveSense.Maximize, u.index(2).asExpr());
    p.solve();
    // With alpha 0.5 the cone is x0^0.5 x1^0.5 >= |x2|, so z = sqrt(36) = 6.
    assertEquals(6.0, p.primalObjValue(), 1e-5);
    Model dp = new Model();    // dual cone: (1/0.5)^0.5 (1/0.5)^0.5 = 2 >= |z|
    Variable q = dp.variable("q", 3, Domain.inDPowerCone(0.5));
    dp.constraint(q.slice(0, 2).asExpr(), Domain.equalsTo(new double[] {1, 1}));
    dp.objective(ObjectiveSense.Maximize, q.index(2).asExpr());
    dp.solve();
    assertEquals(2.0, dp.primalObjValue(), 1e-5);
  }

  @Test
  void semidefiniteVariablesAndConstraints() {
    // min <C,X>, trace X = 1: the least eigenvalue of C, 1
    Model m = new Model();
    // The block [[2,1],[1,2]] of C has eigenvalues 1 and 3, and the last diagonal entry is 3, so
    // the least eigenvalue is 1.
    Variable X = m.variable("X", Domain.inPSDCone(3));
    m.constraint(Expr.add(Expr.add(X.index(new int[] {0, 0}).asExpr(), X.index(new int[] {1, 1}).asExpr()), X.index(new int[] {2, 2}).asExpr()),
                 Domain.equalsTo(1.0));
    m.objective(ObjectiveSense.Minimize, Expr.dot(new double[][] {{2, 1, 0}, {1, 2, 0}, {0, 0, 3}}, X.asExpr()));
    m.solve();
    assertEquals(1.0, m.primalObjValue(), TOL);
    // The minimiser is v v^T with v = (1,-1,0)/sqrt(2), hence the entries of plus or minus 0.5.
    assertArrayEquals(new double[] {.5, -.5, 0, -.5, .5, 0, 0, 0, 0}, level(X), TOL);
    // min t, t I - A psd: the largest eigenvalue of A, 3, and the level t I - A, with either axis order
    for (int[] axes : new int[][] {{0, 1}, {1, 0}}) {
      Model n = new Model();
      Variable t = n.variable("t");
      // Repeats t into a 3x1 column, and three such columns masked by the identity give t I.
      Expression col = Expr.reshape(Expr.repeat(Expr.reshape(t.asExpr(), 1), 3, 0), 3, 1);
      Expression tI = Expr.mulElm(Matrix.eye(3), Expr.hstack(new Expression[] {col, col, col}));
      // The axis pair picks the two dimensions that form the matrix, and both orders are checked
      // to give the same answer.
      Constraint c = n.constraint(Expr.sub(tI, Expr.constTerm(Matrix.dense(new double[][] {{2, 1, 0}, {1, 2, 0}, {0, 0, 1}}))),
                                  Domain.inPSDCone(3).axis(axes[0], axes[1]));
      n.objective(ObjectiveSense.Minimize, t.asExpr());
      n.solve();
      assertEquals(3.0, n.primalObjValue(), TOL);
      // At t = 3, 3I - A is [[1,-1,0],[-1,1,0],[0,0,2]].
      assertArrayEquals(new double[] {1, -1, 0, -1, 1, 0, 0, 0, 2}, values(c, true), 1e-5);
    }
  }

  @Test
  void shapedAndTriangularSemidefiniteVariables() {
    // two 2x2 blocks with X_k(1,0) = 1, 3; min the sum of their traces: 2 (1 + 3)
    Model m = new Model();
    Variable X = m.variable("X", 2, 2, Domain.inPSDCone());
    // The slice takes element (k,1,0) of both blocks and reshapes them into a vector.
    m.constraint(Expr.reshape(X.slice(new int[] {0, 1, 0}, new int[] {2, 2, 1}).asExpr(), 2), Domain.equalsTo(new double[] {1, 3}));
    m.objective(ObjectiveSense.Minimize, Expr.add(Expr.sum(X.slice(new int[] {0, 0, 0}, new int[] {2, 1, 1}).asExpr()),
                                                  Expr.sum(X.slice(new int[] {0, 1, 1}, new int[] {2, 2, 2}).asExpr())));
    m.solve();
    // A block [[a,b],[b,c]] needs ac >= b^2, so its trace a + c is least at a = c = |b|.
    assertEquals(8.0, m.primalObjValue(), TOL);
    Model t = new Model();
    // Only the lower triangle is addressed, and fixing (1,0) = 1 gives a + c >= 2.
    Variable T = t.variable("T", Domain.isTrilPSD(2));
    t.constraint(T.index(new int[] {1, 0}).asExpr(), Domain.equalsTo(1.0));
    t.objective(ObjectiveSense.Minimize, Expr.add(T.index(new int[] {0, 0}).asExpr(), T.index(new int[] {1, 1}).asExpr()));
    t.solve();
    assertEquals(2.0, t.primalObjValue(), TOL);
    // matrix k is W[:,k,:], with W_0(1,0) = 1 and W_1(1,0) = 2: min the sum of their traces, 6
    Model a = new Model();
    // Axes 0 and 2 form the matrix, so block k is W[:,k,:].
    Variable W = a.variable("W", new int[] {2, 2, 2}, Domain.inPSDCone().axis(0, 2));
    a.constraint(Expr.vstack(W.index(new int[] {1, 0, 0}).asExpr(), W.index(new int[] {1, 1, 0}).asExpr()), Domain.equalsTo(new double[] {1, 2}));
    a.objective(ObjectiveSense.Minimize, Expr.add(new Expression[] {W.index(new int[] {0, 0, 0}).asExpr(), W.index(new int[] {1, 0, 1}).asExpr(),
                                                                    W.index(new int[] {0, 1, 0}).asExpr(), W.index(new int[] {1, 1, 1}).asExpr()}));
    a.solve();
    assertEquals(6.0, a.primalObjValue(), TOL);
    // Each block becomes [[b,b],[b,b]], so W(i,k,j) = b_k, which is 1 for k=0 and 2 for k=1 in
    // row-major order.
    assertArrayEquals(new double[] {1, 1, 2, 2, 1, 1, 2, 2}, level(W), TOL);
  }

  @Test
  void linearSemidefiniteVariablesAndConstraints() {
    // the lower triangle (a, b, c) of [[a,b],[b,c]] psd with b fixed: min a + c = 2|b|
    Model m = new Model();
    Variable v = m.variable("v", Domain.isLinPSD(2, 2));   // two triangles, one a column
    // Row 1 holds the off-diagonal b of each triangle, fixed to 1 and 2, and rows 0 and 2 hold a
    // and c.
    m.constraint(v.slice(new int[] {1, 0}, new int[] {2, 2}).asExpr(), Domain.equalsTo(new double[] {1, 2}).withShape(1, 2));
    m.objective(ObjectiveSense.Minimize, Expr.add(Expr.sum(v.slice(new int[] {0, 0}, new int[] {1, 2}).asExpr()),
                                                  Expr.sum(v.slice(new int[] {2, 0}, new int[] {3, 2}).asExpr())));
    m.solve();
    // 2*1 + 2*2 = 6.
    assertEquals(6.0, m.primalObjValue(), TOL);
    double[] d = new double[6];   // the reduced costs, twice the dual matrix entry off the diagonal
    v.values(0, d, false);
    // Each dual block is [[1,-1],[-1,1]], which is orthogonal to [[|b|,b],[b,|b|]].
    assertArrayEquals(new double[] {1, 1, -2, -2, 1, 1}, d, TOL);
    Model n = new Model();
    Variable x = n.variable("x", 3);
    // The 3-vector is read as the triangle (a, b, c) of a 2x2 matrix.
    Constraint c = n.constraint("lin", x.asExpr(), Domain.isLinPSD(2));
    n.constraint(x.index(1).asExpr(), Domain.equalsTo(1.0));
    n.objective(ObjectiveSense.Minimize, Expr.add(x.index(0).asExpr(), x.index(2).asExpr()));
    n.solve();
    assertEquals(2.0, n.primalObjValue(), TOL);
    // b = 1 forces a = c = 1.
    assertArrayEquals(new double[] {1, 1, 1}, values(c, true), TOL);
    assertArrayEquals(new double[] {1, -2, 1}, values(c, false), TOL);   // the row multipliers
  }

  @Test
  void mixedIntegerProblem() {
    // max x0 + x1, 2 x0 + 2 x1 <= 7, x0 <= 1.5, integer: 3
    Model m = new Model();
    Variable x = m.variable("x", 2, Domain.integral(Domain.greaterThan(0.0)));
    Variable b = m.variable("b", Domain.binary());
    m.constraint(Expr.sum(Expr.mul(2.0, x.asExpr())), Domain.lessThan(7.0));
    m.constraint(Expr.add(x.index(0).asExpr(), b.asExpr()), Domain.lessThan(1.5));
    m.objective(ObjectiveSense.Maximize, Expr.add(Expr.sum(x.asExpr()), Expr.mul(0.1, b.asExpr())));
    m.solve();
    assertEquals(SolutionStatus.Optimal, m.getPrimalSolutionStatus());
    // An integer problem has no dual solution.
    assertEquals(SolutionStatus.Undefined, m.getDualSolutionStatus());
    // 2 x0 + 2 x1 <= 7 caps x0 + x1 at 3 in integers. b = 1 forces x0 = 0, so x = (0,3) and the
    // value is 3 + 0.1.
    assertEquals(3.1, m.primalObjValue(), TOL);
    assertArrayEquals(new double[] {0, 3}, level(x), 0.0);
    assertTrue(m.getSolverIntInfo("mioNumRelax") > 1);
    // The interior solution is undefined for an integer problem, so reading levels throws.
    m.selectedSolution(SolutionType.Interior);
    assertEquals(SolutionStatus.Undefined, m.getPrimalSolutionStatus());
    assertThrows(SolutionError.class, () -> level(x));
  }

  @Test
  void infeasibleAndUnboundedProblemsGiveCertificates() {
    Model m = new Model();
    Variable x = m.variable("x", Domain.greaterThan(1.0));
    // x >= 1 and x <= 0 cannot both hold.
    m.constraint(x.asExpr(), Domain.lessThan(0.0));
    m.objective(ObjectiveSense.Minimize, x.asExpr());
    m.solve();
    assertEquals(ProblemStatus.PrimalInfeasible, m.getProblemStatus());
    assertEquals(SolutionStatus.Certificate, m.getDualSolutionStatus());
    // Levels are refused until certificates are accepted.
    assertThrows(SolutionError.class, () -> level(x));
    m.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    double[] y = new double[1];
    x.values(0, y, false);
    assertTrue(y[0] > 0);      // the lower bound's ray: y (x >= 1) > 0 with 1 y - 0 y' > 0
    Model u = new Model();
    Variable z = u.variable("z", Domain.greaterThan(1.0));
    u.objective(ObjectiveSense.Maximize, z.asExpr());
    u.solve();
    // z >= 1 is maximised with no upper limit, so the primal certificate is a ray.
    assertEquals(ProblemStatus.DualInfeasible, u.getProblemStatus());
    assertEquals(SolutionStatus.Certificate, u.getPrimalSolutionStatus());
    SolutionError e = assertThrows(SolutionError.class, u::primalObjValue);
    // The error message names the problem status.
    assertTrue(e.getMessage().contains("DualInfeasible"));
    u.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    // The ray's z component is positive.
    assertTrue(level(z)[0] > 0);
  }
}
