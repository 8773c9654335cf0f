/*
 * Works on the model beyond plain solving. It covers solver parameters and information items, log,
 * progress and data callbacks with early stops, and initial values for an integer model. It also
 * covers updates to a constraint and to the objective, task output with names, lookup, cloning,
 * disposal, two internal index and solution helpers, and the errors the model raises. Each test
 * starts from a fresh model and constraint, so changes in one test never reach another.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privelix.callbackcode;

/** Parameters, callbacks, changes to a model, housekeeping and the error paths. */
class ModelTest {
  /** min x0 + 2 x1, x0 + x1 >= 4 as "c", x in [1, 3]: x = (3, 1), value 5. */
  private final Model m = new Model("m");
  private final Variable x = m.variable("x", 2, Domain.inRange(1.0, 3.0));
  private final Constraint c = m.constraint("c", Expr.sum(x.asExpr()), Domain.greaterThan(4.0));
  { m.objective("cost", ObjectiveSense.Minimize, Expr.dot(new double[] {1, 2}, x.asExpr())); }

  /**
   * Reads both primal levels of x into a new array.
   */
  private double[] level() {
    double[] r = new double[2];
    x.values(0, r, true);
    return r;
  }

  @Test
  void solverParametersAndInformationItems() {
    // Five iterations are too few to converge, so the status stays Unknown and intpntIter equals
    // the cap.
    m.setSolverParam("intpntMaxIterations", 5);
    m.solve();
    assertEquals(SolutionStatus.Unknown, m.getPrimalSolutionStatus());
    assertEquals(5, m.getSolverIntInfo("intpntIter"));
    // Parameters are accepted as int, double or string, and the string "100000" sets the same
    // iteration limit.
    m.setSolverParam("intpntMaxIterations", "100000");
    m.setSolverParam("intpntCoTolRelGap", 1e-9);
    m.setSolverParam("optimizer", "conic");
    m.solve();
    assertEquals(5.0, m.getSolverDoubleInfo("intpntPrimalObj"), 1e-6);
    assertTrue(m.getSolverDoubleInfo("optimizerTime") > 0);
    assertEquals(0L, m.getSolverLIntInfo("mioIntpntIter"));
    m.setSolverParam("intpntCoTolRelGap", 1e-2);   // a loose gap leaves the feasibility tolerances in force
    m.solve();
    assertTrue(m.getSolverDoubleInfo("intpntPrimalFeas") < 1e-8);
    assertTrue(m.getSolverDoubleInfo("intpntDualFeas") < 1e-8);
    // Unknown parameter names, unknown string values and unknown information items each raise the
    // library exception.
    assertThrows(privelix.Exception.class, () -> m.setSolverParam("noSuchParameter", 1));
    assertThrows(privelix.Exception.class, () -> m.setSolverParam("optimizer", "nonsense"));
    assertThrows(privelix.Exception.class, () -> m.getSolverDoubleInfo("noSuchItem"));
  }

  @Test
  void callbacksLogAndStopping() {
    // seen[0] counts progress calls, and seen[1] keeps the iteration count from the last conic
    // data callback.
    java.io.StringWriter log = new java.io.StringWriter();
    int[] seen = new int[2];
    m.setLogHandler(log);
    m.setCallbackHandler(new privelix.Progress() {
      public int progress(callbackcode code) { seen[0]++; return 0; }
    });
    m.setDataCallbackHandler(new privelix.DataCallback() {
      public int callback(callbackcode code, double[] dinf, int[] iinf, long[] liinf) {
        if (code == callbackcode.conic) seen[1] = iinf[privelix.iinfitem.intpnt_iter.value];
        return 0;
      }
    });
    m.solve();
    int iters = m.getSolverIntInfo("intpntIter");
    // The log holds one line per interior-point iteration of this run.
    assertEquals(iters, log.toString().split("\n").length);
    assertEquals(iters + 4, seen[0]);             // begin and end of the optimizer and the conic phase
    assertEquals(iters, seen[1]);
    m.setCallbackHandler(new privelix.Progress() {
      public int progress(callbackcode code) {
        // Calling breakSolver inside the callback stops the run after its first conic iteration.
        if (code == callbackcode.conic) m.breakSolver();
        return 0;
      }
    });
    m.solve();
    assertEquals(1, m.getSolverIntInfo("intpntIter"));
    assertEquals(SolutionStatus.Unknown, m.getPrimalSolutionStatus());
    m.setCallbackHandler(new privelix.Progress() {
      // A nonzero return from the progress callback also stops after one iteration.
      public int progress(callbackcode code) { return code == callbackcode.conic ? 1 : 0; }
    });
    m.solve();
    assertEquals(1, m.getSolverIntInfo("intpntIter"));
    // a stop asked for before the iterations: at the optimizer's start, and at the conic phase's
    m.setCallbackHandler(new privelix.Progress() {
      public int progress(callbackcode code) { return code == callbackcode.begin_optimizer ? 1 : 0; }
    });
    m.solve();
    // Even a stop at begin_optimizer reports one iteration, and the response code records the user
    // callback stop.
    assertEquals(1, m.getSolverIntInfo("intpntIter"));
    assertEquals(SolutionStatus.Unknown, m.getPrimalSolutionStatus());
    assertEquals(privelix.rescode.trm_user_callback.value, m.getSolverIntInfo("optimizeResponse"));
    m.setCallbackHandler(null);
    m.setDataCallbackHandler(new privelix.DataCallback() {
      // With no progress handler set, a nonzero return from the data callback at begin_conic stops
      // the run the same way.
      public int callback(callbackcode code, double[] dinf, int[] iinf, long[] liinf) { return code == callbackcode.begin_conic ? 1 : 0; }
    });
    m.solve();
    assertEquals(1, m.getSolverIntInfo("intpntIter"));
  }

  @Test
  void initialValuesReachTheOptimizer() {
    Model n = new Model();
    Variable z = n.variable("z", 2, Domain.integral(Domain.inRange(0.0, 10.0)));
    n.constraint(Expr.sum(z.asExpr()), Domain.lessThan(5.5));
    n.objective(ObjectiveSense.Maximize, Expr.dot(new double[] {1, 2}, z.asExpr()));
    // The start point (1,4) is integral and meets 1 + 4 <= 5.5, so the optimizer builds a solution
    // of value 1 + 2*4 = 9 from it. The optimum (0,5) has value 10.
    z.set_values(new double[] {1, 4}, true);
    n.solve();
    assertEquals(1, n.getSolverIntInfo("mioConstructSolution"));
    assertEquals(9.0, n.getSolverDoubleInfo("mioConstructSolutionObj"), 0.0);
    assertEquals(10.0, n.primalObjValue(), 1e-6);
  }

  @Test
  void changingAModel() {
    m.solve();
    assertArrayEquals(new double[] {3, 1}, level(), 1e-6);
    // With x in [1,3] and cost x0 + 2 x1, the point (1,1) meets 1 + 3 >= 4 at the least cost.
    c.update(Expr.add(x.index(0).asExpr(), Expr.mul(3.0, x.index(1).asExpr())));    // x0 + 3 x1 >= 4
    m.solve();
    assertArrayEquals(new double[] {1, 1}, level(), 1e-6);
    // The row now needs x0 + 3 x1 >= 6, so x0 stays at 1 and x1 = 5/3.
    c.update(new double[] {-2.0});                                                 // x0 + 3 x1 - 2 >= 4
    m.solve();
    assertArrayEquals(new double[] {1, 5.0 / 3}, level(), 1e-6);
    // The row becomes 2 x1 >= 6, so x1 = 3 and x0 falls to its lower bound 1.
    c.update(Expr.dot(new double[] {0, 2}, x.asExpr()), x, false);                  // 2 x1 - 2 >= 4
    m.solve();
    assertArrayEquals(new double[] {1, 3}, level(), 1e-6);
    // x1 = 3 is still forced, and the -x0 term raises x0 to its upper bound: -3 + 6 = 3.
    m.updateObjective(Expr.mul(-1.0, x.index(0).asExpr()), x.index(0));            // - x0 + 2 x1
    m.solve();
    assertEquals(3.0, m.primalObjValue(), 1e-6);
    // A constant objective replaces the previous one, so every feasible point scores 5.
    m.objective("constant", ObjectiveSense.Maximize, 5.0);
    m.solve();
    assertEquals(5.0, m.primalObjValue(), 1e-6);
    Model n = new Model();
    Variable z = n.variable("z", Domain.inRange(0.0, 10.0));
    n.constraint(Expr.mul(2.0, z.asExpr()), Domain.lessThan(5.0));
    n.objective(ObjectiveSense.Maximize, z.asExpr());
    // 2z <= 5 gives z = 2 for an integer and 2.5 for a continuous value.
    z.make_integer();
    n.solve();
    assertEquals(2.0, n.primalObjValue(), 1e-9);
    z.make_continuous();
    n.solve();
    assertEquals(2.5, n.primalObjValue(), 1e-6);
  }

  @Test
  void writeTaskWithNames(@TempDir Path dir) throws Exception {
    // Adds a named quadratic cone so that the written task lists the cone's members by name.
    m.constraint("q", Expr.vstack(Expr.constTerm(5.0), x.asExpr()), Domain.inQCone());
    Path f = dir.resolve("m.task");
    m.writeTask(f.toString());
    String text = Files.readString(f);
    // Checks the named objective, the ranged row with its constant 0.0, a variable bound and the
    // cone.
    assertTrue(text.contains("OBJECTIVE MINIMIZE cost: + 1.0 x[0] + 2.0 x[1]"), text);
    assertTrue(text.contains("c[]: 4.0 <= + 0.0 1.0 + 1.0 x[0] + 1.0 x[1] <= Infinity"), text);
    assertTrue(text.contains("x[1]: 1.0 <= x <= 3.0"), text);
    assertTrue(text.contains("quad (q[0].coneslack, q[1].coneslack, q[2].coneslack)"), text);
  }

  @Test
  void housekeeping() {
    assertSame(x, m.getVariable("x"));
    assertSame(c, m.getConstraint("c"));
    assertSame(c, m.getConstraint(0));
    assertTrue(m.hasVariable("x") && m.hasConstraint("c") && !m.hasVariable("c"));
    assertNull(m.getVariable("nope"));
    assertEquals("m", m.getName());
    assertFalse(Model.getVersion().isEmpty());
    // The clone is solved on its own: x1 >= 2 gives x = (2,2) and cost 6, while m keeps value 5
    // and one row.
    Model k = m.clone();
    k.constraint(k.getVariable("x").index(1).asExpr(), Domain.greaterThan(2.0));
    k.solve();
    m.solve();
    assertEquals(6.0, k.primalObjValue(), 1e-6);
    assertEquals(5.0, m.primalObjValue(), 1e-6);
    assertEquals(1, m.getTask().getnumcon());
    // After dispose the model no longer holds a task.
    m.dispose();
    assertNull(m.getTask());
  }

  @Test
  void indexListsAndSolutionArraysResize() {
    // Frees the block heading the used list and allocates past the initial capacity, then checks
    // the list's own consistency test.
    LinkedInts li = new LinkedInts(4);
    li.alloc(2);
    li.free(li.alloc(1), 1);                      // the block heading the used list
    li.alloc(3);
    assertTrue(li.validate());
    LinkedInts full = new LinkedInts(2);
    full.free(full.alloc(2), 2);                  // into an empty free list, then past capacity
    full.alloc(3);
    assertTrue(full.validate());
    // A size of -1 keeps the current size. yx[2] reads 0 after the arrays shrink to 2 and grow
    // back to 200.
    SolutionStruct s = new SolutionStruct(3, 0, 0, 0);
    s.yx[2] = 7;
    s.resize(2, -1, -1, 50);
    assertEquals(50, s.sol_numbarvar);
    s.resize(200, 3, 2, 20);
    s.resize(-1, -1, -1, 40);
    assertEquals(40, s.sol_numbarvar);
    assertEquals(0.0, s.yx[2]);
    assertEquals(3, s.sol_numcon);
    assertEquals(2, s.sol_numcone);
  }

  @Test
  void licenceSettingsReachTheEnvironment() {
    // The static licence settings reach the task environment's getters unchanged.
    Model.putlicensepath("/opt/licences");
    Model.putlicensewait(true);
    Model.putlicensecode(new int[] {1, 2, 3});
    assertEquals("/opt/licences", privelix.Task.getlicensepath());
    assertTrue(privelix.Task.getlicensewait());
    assertArrayEquals(new int[] {1, 2, 3}, privelix.Task.getlicensecode());
  }

  @Test
  void errorPathsTheCodeChecks() {
    // Variable and constraint names share one namespace, so x and c cannot be reused even across
    // the two kinds.
    assertThrows(NameError.class, () -> m.variable("x", 2));
    assertThrows(NameError.class, () -> m.constraint("c", x.asExpr(), Domain.greaterThan(0.0)));
    assertThrows(NameError.class, () -> m.constraint("c", Expr.reshape(Expr.vstack(x.asExpr(), x.asExpr()), 2, 2), Domain.inPSDCone()));
    // A domain shaped 3 does not fit the 2-element x.
    assertThrows(DimensionError.class, () -> m.constraint(x.asExpr(), Domain.greaterThan(0.0).withShape(3)));
    // These cone domains are refused at these sizes.
    assertThrows(DimensionError.class, () -> m.variable(1, Domain.inQCone()));
    assertThrows(DimensionError.class, () -> m.variable(new int[] {2}, Domain.inPExpCone()));
    // A constraint may not take an integral domain.
    assertThrows(DomainError.class, () -> m.constraint(x.asExpr(), Domain.integral(Domain.greaterThan(0.0))));
    // The objective needs one element, and x has two.
    assertThrows(LengthError.class, () -> m.objective(ObjectiveSense.Minimize, x.asExpr()));
    // c has one row, but the update expression has two elements.
    assertThrows(DimensionError.class, () -> c.update(x.asExpr()));
    // Nothing has been solved yet, so there is no objective value to read.
    assertThrows(SolutionError.class, m::primalObjValue);
  }
}
