/*
 * Wraps one Task for a model. Each protected task_* method hands a change on to that task:
 * variables, rows, bounds, cones, semidefinite terms, objective, names, parameters or handlers.
 * task_solve runs the optimizer, turns failures into OptimizeError, and then reads the interior,
 * basic and integer solutions into SolutionStruct fields, replacing those of the previous solve.
 * The copy constructor clones the task and each kept solution. dispose releases the task and
 * leaves the field null, so it must be the last call on the object.
 */
package privelix.fusion;

import java.io.Writer;

import privelix.DataCallback;
import privelix.Progress;
import privelix.Task;

/**
 * The optimizer side of a Model: it owns the task, hands every change of the model on to it and
 * keeps the solutions of the last solve.
 */
public class BaseModel {
  /**
   * Solutions from the last task_solve, one for each kind; a field is null when the task reported
   * no solution of that kind.
   */
  protected SolutionStruct sol_itr, sol_bas, sol_itg;
  private Task task;

  /**
   * Creates a new task and gives it the model's name.
   */
  protected BaseModel(String name, String s2) {
    task = new Task();
    task.puttaskname(name);
  }

  /**
   * Copies m's task through Task's copy constructor and clones each non-null solution, so the
   * results of an earlier solve carry over to the copy.
   */
  protected BaseModel(BaseModel m) {
    task = new Task(m.task);
    sol_itr = m.sol_itr == null ? null : m.sol_itr.clone();
    sol_bas = m.sol_bas == null ? null : m.sol_bas.clone();
    sol_itg = m.sol_itg == null ? null : m.sol_itg.clone();
  }

  public void dispose() {
    // The null check makes a second dispose do nothing.
    if (task != null) task.dispose();
    task = null;
  }

  protected Task task_get() { return task; }

  /**
   * These static methods act on the environment through Task's static methods, not on this model's
   * task.
   */
  protected static void env_putlicensewait(boolean wait) { Task.putlicensewait(wait); }
  protected static void env_putlicensepath(String path) { Task.putlicensepath(path); }
  protected static void env_putlicensecode(int[] code) { Task.putlicensecode(code); }
  protected static String env_getversion() { return Task.getversion(); }

  protected int task_numvar() { return task.getnumvar(); }
  protected int task_numcon() { return task.getnumcon(); }
  protected int task_numcone() { return task.getnumcone(); }
  protected int task_numbarvar() { return task.getnumbarvar(); }

  protected void task_append_var(int n) { task.appendvars(n); }
  protected void task_append_con(int n) { task.appendcons(n); }
  protected void task_append_zerocones(int n) { task.appendcones(n); }
  protected void task_append_barvar(int dim, int num) { task.appendbarvars(dim, num); }

  private static final double inf = Double.POSITIVE_INFINITY;

  /**
   * Returns n copies of v; the bound setters use it for the infinite side of a one-sided or free
   * bound.
   */
  private static double[] fill(int n, double v) { return Utils.Tools.makevector(v, n); }

  /**
   * Suffixes give the bound kind: fr sets both sides infinite, lo and up fill the other side with
   * an infinite value, fx passes one array as both bounds so lower equals upper, and ra passes
   * both bounds as given.
   */
  protected void task_var_putboundlist_fr(int[] idx) { task.putvarboundlist(idx, fill(idx.length, -inf), fill(idx.length, inf)); }
  protected void task_var_putboundlist_lo(int[] idx, double[] lb) { task.putvarboundlist(idx, lb, fill(idx.length, inf)); }
  protected void task_var_putboundlist_up(int[] idx, double[] ub) { task.putvarboundlist(idx, fill(idx.length, -inf), ub); }
  protected void task_var_putboundlist_fx(int[] idx, double[] b) { task.putvarboundlist(idx, b, b); }
  protected void task_var_putboundlist_ra(int[] idx, double[] lb, double[] ub) { task.putvarboundlist(idx, lb, ub); }
  protected void task_con_putboundlist_fr(int[] idx) { task.putconboundlist(idx, fill(idx.length, -inf), fill(idx.length, inf)); }
  protected void task_con_putboundlist_lo(int[] idx, double[] lb) { task.putconboundlist(idx, lb, fill(idx.length, inf)); }
  protected void task_con_putboundlist_up(int[] idx, double[] ub) { task.putconboundlist(idx, fill(idx.length, -inf), ub); }
  protected void task_con_putboundlist_fx(int[] idx, double[] b) { task.putconboundlist(idx, b, b); }
  protected void task_con_putboundlist_ra(int[] idx, double[] lb, double[] ub) { task.putconboundlist(idx, lb, ub); }

  /**
   * The flag given to putvartypelist is true for integer and false for continuous.
   */
  protected void task_var_putintlist(int[] idx) { task.putvartypelist(idx, true); }
  protected void task_var_putcontlist(int[] idx) { task.putvartypelist(idx, false); }

  protected void task_putarowlist(int[] rows, long[] ptr, int[] cols, double[] vals) { task.putarowlist(rows, ptr, cols, vals); }
  protected void task_putaijlist(int[] i, int[] j, double[] v, int num) { task.putaijlist(i, j, v, num); }

  /**
   * members holds numcones blocks of conesize indexes each. Cone c gets the block from c*conesize
   * up to (c+1)*conesize, and alpha[c], or 0.0 when alpha is null. For example, with conesize 3,
   * cone 1 gets members[3..5]. coneidx needs at least numcones entries.
   */
  private void putcones(Task.ConeType type, int[] coneidx, int conesize, int numcones, int[] members, double[] alpha) {
    for (int c = 0; c < numcones; ++c)
      task.putcone(coneidx[c], type, alpha == null ? 0.0 : alpha[c],
                   java.util.Arrays.copyOfRange(members, c * conesize, (c + 1) * conesize));
  }

  /**
   * Quadratic, rotated and exponential cones pass no alpha; only the two power cone kinds give one
   * alpha per cone.
   */
  protected void task_put_quadcones(int[] idx, int size, int num, int[] members) { putcones(Task.ConeType.quad, idx, size, num, members, null); }
  protected void task_put_rquadcones(int[] idx, int size, int num, int[] members) { putcones(Task.ConeType.rquad, idx, size, num, members, null); }
  protected void task_put_pexpcones(int[] idx, int size, int num, int[] members) { putcones(Task.ConeType.pexp, idx, size, num, members, null); }
  protected void task_put_dexpcones(int[] idx, int size, int num, int[] members) { putcones(Task.ConeType.dexp, idx, size, num, members, null); }
  protected void task_put_ppowcones(int[] idx, int size, int num, int[] members, double[] alpha) { putcones(Task.ConeType.ppow, idx, size, num, members, alpha); }
  protected void task_put_dpowcones(int[] idx, int size, int num, int[] members, double[] alpha) { putcones(Task.ConeType.dpow, idx, size, num, members, alpha); }
  protected void task_cone_name(int idx, String name) { task.putconename(idx, name); }

  /**
   * Returns the task's indexes of the matrices it has just appended, for later use by the bar row
   * and barc calls.
   */
  protected long[] task_appendsymmatlist(int[] dims, long[] nnz, int[] subk, int[] subl, double[] val) {
    return task.appendsparsesymmatlist(dims, nnz, subk, subl, val);
  }
  protected void task_putbararowlist(int[] rows, long[] ptr, int[] barvar, long[] matidx) { task.putbararowlist(rows, ptr, barvar, matidx); }
  protected void task_putbaraijlist(int[] rows, int[] barvar, long[] matidx) { task.putbaraijlist(rows, barvar, matidx); }
  protected void task_putbarc(int[] barvar, int[] k, int[] l, double[] v) { task.putbarc(barvar, k, l, v); }

  protected void task_putobjectivename(String name) { task.putobjname(name); }
  protected void task_putobjective(boolean maximize, int[] subj, double[] c, double cfix) { task.putobjective(maximize, subj, c, cfix); }
  protected void task_putclist(int[] j, double[] c) { task.putclist(j, c); }

  protected void task_var_name(int j, String name) { task.putvarname(j, name); }
  /**
   * Element k of ids gets its name from formatName, using its position in shape.
   */
  protected void task_format_var_names(int[] ids, String pattern, int[] shape, long[] sparsity) {
    for (int k = 0; k < ids.length; ++k) task.putvarname(ids[k], formatName(pattern, shape, sparsity, k));
  }
  protected void task_format_con_names(int[] ids, String pattern, int[] shape, long[] sparsity) {
    for (int k = 0; k < ids.length; ++k) task.putconname(ids[k], formatName(pattern, shape, sparsity, k));
  }

  /** The pattern with %d replaced by coordinate d of element k, e.g. "x[%0,%1]" gives x[1,1]. */
  private static String formatName(String pattern, int[] shape, long[] sparsity, int k) {
    // A sparse element's linear index is sparsity[k]; a dense element's is k itself.
    int[] key = Set.idxtokey(shape, sparsity == null ? k : sparsity[k]);
    StringBuilder sb = new StringBuilder();
    for (int p = 0; p < pattern.length(); ++p) {
      char ch = pattern.charAt(p);
      int q = p + 1;
      while (ch == '%' && q < pattern.length() && Character.isDigit(pattern.charAt(q))) ++q;
      if (q > p + 1) {
        int d = Integer.parseInt(pattern.substring(p + 1, q));
        // A coordinate number past the end of the key gives 0. A '%' with no digit after it is
        // copied as it is.
        sb.append(d < key.length ? key[d] : 0);
        // Jumps p to the last digit, so the loop goes on with the first character after the
        // number.
        p = q - 1;
      }
      else
        sb.append(ch);
    }
    return sb.toString();
  }

  protected void task_putxx_slice(SolutionType which, int first, int last, double[] xx) {
    // The task takes the lowercased constant name, so Interior becomes "interior".
    task.putxxslice(which.name().toLowerCase(), first, last, xx);
  }

  protected void task_putintparam(privelix.iparam p, int v) { task.putintparam(p, v); }
  protected void task_putdouparam(privelix.dparam p, double v) { task.putdouparam(p, v); }

  protected void task_break_solve() { task.breaksolve(); }

  /** The stand-in optimizer solves in-process, so the two strings of solve(String, String) go unused. */
  protected void task_solve(boolean withopts, String opt1, String opt2) throws OptimizeError {
    privelix.rescode r;
    try {
      // A privelix.Exception from the optimizer reaches the caller as an OptimizeError with the
      // same message.
      r = task.optimize();
    }
    catch (privelix.Exception e) {
      throw new OptimizeError(e.getMessage());
    }
    // Result codes from 1000 through 9999 are thrown as an OptimizeError named by the code. Any
    // other code goes on to read the solutions.
    if (r.value >= 1000 && r.value < 10000)
      throw new OptimizeError(r.toString());
    // All three solutions are read again after every solve, so a kind the task no longer has
    // becomes null.
    sol_itr = solution("interior");
    sol_bas = solution("basic");
    sol_itg = solution("integer");
  }

  /**
   * Sizes the struct from the task's current counts of variables, rows and cones and from the
   * length of barx. The status strings go through valueOf, so they must match the enum constant
   * names exactly, or valueOf throws IllegalArgumentException.
   */
  private SolutionStruct solution(String which) {
    Task.Solution s = task.getsolution(which);
    if (s == null) return null;
    SolutionStruct r = new SolutionStruct(task.getnumvar(), task.getnumcon(), task.getnumcone(), s.barx.length);
    r.pstatus = SolutionStatus.valueOf(s.psta);
    r.dstatus = SolutionStatus.valueOf(s.dsta);
    r.probstatus = ProblemStatus.valueOf(s.prosta);
    r.pobj = s.pobj;
    r.dobj = s.dobj;
    // SolutionStruct's constructor decides which arrays exist; only the arrays it created are
    // replaced, and the task's arrays are assigned by reference.
    if (r.xx != null) {
      r.xx = s.xx; r.slx = s.slx; r.sux = s.sux;
      // The combined variable dual is slx - sux + snx. For example, slx 2, sux 0.5 and snx 0 give
      // 1.5. It is written into the yx array the struct already holds.
      for (int j = 0; j < r.yx.length; ++j) r.yx[j] = s.slx[j] - s.sux[j] + s.snx[j];
    }
    if (r.snx != null) r.snx = s.snx;
    if (r.xc != null) { r.xc = s.xc; r.y = s.y; r.slc = s.slc; r.suc = s.suc; }
    if (r.barx != null) { r.barx = s.barx; r.bars = s.bars; }
    return r;
  }

  /**
   * The name is looked up through SolverInfo. An unknown name throws privelix.Exception with the
   * code for bad double information names and the name appended; the int and long versions below
   * work the same way.
   */
  protected double task_get_dinf(String name) {
    privelix.dinfitem item = SolverInfo.getdouinf(name);
    if (item == null) throw new privelix.Exception(privelix.rescode.err_inf_dou_name.value, ": " + name);
    return task.getdouinf(item);
  }
  protected int task_get_iinf(String name) {
    privelix.iinfitem item = SolverInfo.getintinf(name);
    if (item == null) throw new privelix.Exception(privelix.rescode.err_inf_int_name.value, ": " + name);
    return task.getintinf(item);
  }
  protected long task_get_liinf(String name) {
    privelix.liinfitem item = SolverInfo.getlintinf(name);
    if (item == null) throw new privelix.Exception(privelix.rescode.err_inf_lint_name.value, ": " + name);
    return task.getlintinf(item);
  }

  /**
   * The handlers go to the task unchanged; a non-zero return from either callback stops the solve.
   */
  protected void task_setCallbackHandler(Progress p) { task.setProgress(p); }
  protected void task_setDataCallbackHandler(DataCallback cb) { task.setDataCallback(cb); }
  protected void task_setLogHandler(Writer w) { task.setLog(w); }

  protected void task_write(String file) { task.writedata(file); }
}
