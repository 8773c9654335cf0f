/*
 * STAND-IN for the native optimizer behind privelix.Task, which can't be had here. Not the real
 * optimizer: it holds a task in memory, writes it as plain text, and solves it in-process with
 * ConicSolver (a splitting method on the homogeneous self-dual embedding) and, for integer
 * variables, branch and bound over that method. Only the members BaseModel calls are here. The
 * licence settings are kept, and nothing checks them.
 */
package privelix;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Task {
  public enum ConeType { quad, rquad, pexp, dexp, ppow, dpow }

  /** A solution; the statuses are the names of privelix.fusion's SolutionStatus and ProblemStatus. */
  public static class Solution {
    public String prosta, psta, dsta;
    public double pobj, dobj;
    public double[] xx, xc, y, slc, suc, slx, sux, snx, barx, bars;
  }

  private static class Var {
    double lb = 0.0, ub = 0.0;
    boolean integer;
    String name = "";
    Var copy() { Var v = new Var(); v.lb = lb; v.ub = ub; v.integer = integer; v.name = name; return v; }
  }

  private static class Con {
    double lb = 0.0, ub = 0.0;
    String name = "";
    TreeMap<Integer, Double> a = new TreeMap<>();
    /** Semidefinite terms: pairs (barvar, symmetric matrix index). */
    List<long[]> bar = new ArrayList<>();
    Con copy() {
      Con c = new Con(); c.lb = lb; c.ub = ub; c.name = name;
      c.a = new TreeMap<>(a); c.bar = new ArrayList<>(bar);
      return c;
    }
  }

  private static class Cone {
    ConeType type;
    double alpha;
    int[] members = new int[0];
    String name = "";
    Cone copy() { Cone c = new Cone(); c.type = type; c.alpha = alpha; c.members = members; c.name = name; return c; }
  }

  /** A symmetric matrix by its lower-triangle triplets. */
  private static class SymMat {
    int dim;
    int[] k, l;
    double[] v;
  }

  private static boolean licensewait;
  private static String licensepath;
  private static int[] licensecode;

  private String taskname = "", objname = "";
  private List<Var> vars = new ArrayList<>();
  private List<Con> cons = new ArrayList<>();
  private List<Cone> cones = new ArrayList<>();
  private List<SymMat> symmats = new ArrayList<>();
  private List<Integer> bardim = new ArrayList<>();
  private boolean maximize;
  private TreeMap<Integer, Double> c = new TreeMap<>();
  private double cfix;
  /** Objective semidefinite terms: barvar -> (k,l) with k >= l -> value. */
  private TreeMap<Integer, TreeMap<Long, Double>> barc = new TreeMap<>();
  private int[] ipar = new int[iparam.values().length];
  private double[] dpar = new double[dparam.values().length];
  private double[] dinf = new double[dinfitem.values().length];
  private int[] iinf = new int[iinfitem.values().length];
  private long[] liinf = new long[liinfitem.values().length];
  private Map<String, double[]> initxx = new HashMap<>();
  private Map<String, Solution> sols = new HashMap<>();
  private Progress progress;
  private DataCallback datacallback;
  private Writer log;
  private volatile boolean breakflag;

  public Task() {
    ipar[iparam.intpnt_max_iterations.value] = 100000;
    ipar[iparam.log.value] = 10;
    ipar[iparam.mio_max_num_relaxs.value] = -1;
    dpar[dparam.optimizer_max_time.value] = -1.0;
    dpar[dparam.mio_max_time.value] = -1.0;
    dpar[dparam.intpnt_co_tol_pfeas.value] = 1e-8;
    dpar[dparam.intpnt_co_tol_dfeas.value] = 1e-8;
    dpar[dparam.intpnt_co_tol_rel_gap.value] = 1e-8;
    dpar[dparam.intpnt_co_tol_infeas.value] = 1e-9;
    dpar[dparam.mio_tol_abs_relax_int.value] = 1e-5;
    dpar[dparam.mio_tol_rel_gap.value] = 1e-6;
  }

  /** A deep copy; the callbacks and the log are not carried over. */
  public Task(Task t) {
    taskname = t.taskname;
    objname = t.objname;
    for (Var v : t.vars) vars.add(v.copy());
    for (Con k : t.cons) cons.add(k.copy());
    for (Cone k : t.cones) cones.add(k.copy());
    symmats = new ArrayList<>(t.symmats);
    bardim = new ArrayList<>(t.bardim);
    maximize = t.maximize;
    c = new TreeMap<>(t.c);
    cfix = t.cfix;
    for (Map.Entry<Integer, TreeMap<Long, Double>> e : t.barc.entrySet()) barc.put(e.getKey(), new TreeMap<>(e.getValue()));
    ipar = t.ipar.clone();
    dpar = t.dpar.clone();
    dinf = t.dinf.clone();
    iinf = t.iinf.clone();
    liinf = t.liinf.clone();
    for (Map.Entry<String, double[]> e : t.initxx.entrySet()) initxx.put(e.getKey(), e.getValue().clone());
    sols = new HashMap<>(t.sols);
  }

  public void dispose() {
    vars.clear(); cons.clear(); cones.clear(); symmats.clear(); bardim.clear(); sols.clear();
  }

  public static void putlicensewait(boolean wait) { licensewait = wait; }
  public static void putlicensepath(String path) { licensepath = path; }
  public static void putlicensecode(int[] code) { licensecode = code == null ? null : code.clone(); }
  public static boolean getlicensewait() { return licensewait; }
  public static String getlicensepath() { return licensepath; }
  public static int[] getlicensecode() { return licensecode == null ? null : licensecode.clone(); }
  public static String getversion() { return "1.0.0 (stand-in)"; }

  public void puttaskname(String name) { taskname = name; }
  public void putobjname(String name) { objname = name; }

  public int getnumvar() { return vars.size(); }
  public int getnumcon() { return cons.size(); }
  public int getnumcone() { return cones.size(); }
  public int getnumbarvar() { return bardim.size(); }

  /** New variables are fixed at 0, new rows fixed at 0, new cones untyped. */
  public void appendvars(int n) { for (int i = 0; i < n; ++i) vars.add(new Var()); }
  public void appendcons(int n) { for (int i = 0; i < n; ++i) cons.add(new Con()); }
  public void appendcones(int n) { for (int i = 0; i < n; ++i) cones.add(new Cone()); }
  public void appendbarvars(int dim, int num) { for (int i = 0; i < num; ++i) bardim.add(dim); }

  public void putvarboundlist(int[] sub, double[] lb, double[] ub) {
    for (int k = 0; k < sub.length; ++k) { vars.get(sub[k]).lb = lb[k]; vars.get(sub[k]).ub = ub[k]; }
  }

  public void putconboundlist(int[] sub, double[] lb, double[] ub) {
    for (int k = 0; k < sub.length; ++k) { cons.get(sub[k]).lb = lb[k]; cons.get(sub[k]).ub = ub[k]; }
  }

  public void putvartypelist(int[] sub, boolean integer) { for (int j : sub) vars.get(j).integer = integer; }

  /** Replaces the linear part of each row by entries ptr[i]..ptr[i+1]-1. */
  public void putarowlist(int[] rows, long[] ptr, int[] cols, double[] vals) {
    for (int i = 0; i < rows.length; ++i) {
      TreeMap<Integer, Double> a = new TreeMap<>();
      for (int k = (int) ptr[i]; k < ptr[i + 1]; ++k) a.merge(cols[k], vals[k], Double::sum);
      cons.get(rows[i]).a = a;
    }
  }

  public void putaijlist(int[] i, int[] j, double[] v, int num) {
    for (int k = 0; k < num; ++k) cons.get(i[k]).a.put(j[k], v[k]);
  }

  public void putcone(int k, ConeType type, double alpha, int[] members) {
    Cone cone = cones.get(k);
    cone.type = type;
    cone.alpha = alpha;
    cone.members = members.clone();
  }

  public void putconename(int k, String name) { cones.get(k).name = name; }
  public void putvarname(int j, String name) { vars.get(j).name = name; }
  public void putconname(int i, String name) { cons.get(i).name = name; }

  public long[] appendsparsesymmatlist(int[] dims, long[] nnz, int[] subk, int[] subl, double[] val) {
    long[] idx = new long[dims.length];
    for (int m = 0, p = 0; m < dims.length; ++m) {
      SymMat s = new SymMat();
      s.dim = dims[m];
      int z = (int) nnz[m];
      s.k = new int[z]; s.l = new int[z]; s.v = new double[z];
      for (int t = 0; t < z; ++t, ++p) {
        s.k[t] = Math.max(subk[p], subl[p]);
        s.l[t] = Math.min(subk[p], subl[p]);
        s.v[t] = val[p];
      }
      idx[m] = symmats.size();
      symmats.add(s);
    }
    return idx;
  }

  /** Replaces the semidefinite part of each row by the terms ptr[i]..ptr[i+1]-1. */
  public void putbararowlist(int[] rows, long[] ptr, int[] barvar, long[] matidx) {
    for (int i = 0; i < rows.length; ++i) {
      List<long[]> bar = new ArrayList<>();
      for (int t = (int) ptr[i]; t < ptr[i + 1]; ++t) bar.add(new long[] { barvar[t], matidx[t] });
      cons.get(rows[i]).bar = bar;
    }
  }

  /** Sets the term of barvar[k] in row rows[k], leaving the row's other semidefinite terms. */
  public void putbaraijlist(int[] rows, int[] barvar, long[] matidx) {
    for (int k = 0; k < rows.length; ++k) {
      Con con = cons.get(rows[k]);
      final int j = barvar[k];
      con.bar.removeIf(e -> e[0] == j);
      con.bar.add(new long[] { j, matidx[k] });
    }
  }

  public void putbarc(int[] barvar, int[] k, int[] l, double[] v) {
    for (int t = 0; t < barvar.length; ++t)
      barc.computeIfAbsent(barvar[t], x -> new TreeMap<>())
          .merge(key(Math.max(k[t], l[t]), Math.min(k[t], l[t])), v[t], Double::sum);
  }

  private static long key(int k, int l) { return ((long) k << 32) | l; }

  /** Replaces the whole objective. */
  public void putobjective(boolean maximize, int[] subj, double[] cj, double cfix) {
    this.maximize = maximize;
    this.cfix = cfix;
    c.clear();
    barc.clear();
    for (int k = 0; k < subj.length; ++k) c.merge(subj[k], cj[k], Double::sum);
  }

  public void putclist(int[] j, double[] cj) { for (int k = 0; k < j.length; ++k) c.put(j[k], cj[k]); }

  public void putintparam(iparam p, int v) { ipar[p.value] = v; }
  public void putdouparam(dparam p, double v) { dpar[p.value] = v; }

  public double getdouinf(dinfitem i) { return dinf[i.value]; }
  public int getintinf(iinfitem i) { return iinf[i.value]; }
  public long getlintinf(liinfitem i) { return liinf[i.value]; }

  /** Initial values of variables first..last-1 for the solution "interior", "basic" or "integer". */
  public void putxxslice(String which, int first, int last, double[] xx) {
    double[] cur = initxx.computeIfAbsent(which, w -> new double[vars.size()]);
    if (cur.length < last) initxx.put(which, cur = java.util.Arrays.copyOf(cur, last));
    System.arraycopy(xx, 0, cur, first, last - first);
  }

  public void setProgress(Progress p) { progress = p; }
  public void setDataCallback(DataCallback cb) { datacallback = cb; }
  public void setLog(Writer w) { log = w; }
  public void breaksolve() { breakflag = true; }

  /** The solution "interior", "basic" or "integer" of the last solve, or null. */
  public Solution getsolution(String which) { return sols.get(which); }

  // ------------------------------------------------------------------ writing

  public void writedata(String file) {
    try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
      w.println("TASK " + taskname);
      w.print("OBJECTIVE " + (maximize ? "MAXIMIZE" : "MINIMIZE") + " " + objname + ":");
      for (Map.Entry<Integer, Double> e : c.entrySet()) w.print(" " + term(e.getValue(), vars.get(e.getKey()).name, e.getKey()));
      for (Map.Entry<Integer, TreeMap<Long, Double>> e : barc.entrySet()) w.print(" " + barterm(e.getKey(), e.getValue()));
      w.println(" + " + cfix);
      w.println("CONSTRAINTS " + cons.size());
      for (int i = 0; i < cons.size(); ++i) {
        Con k = cons.get(i);
        w.print("  " + label(k.name, "c", i) + ": " + k.lb + " <=");
        for (Map.Entry<Integer, Double> e : k.a.entrySet()) w.print(" " + term(e.getValue(), vars.get(e.getKey()).name, e.getKey()));
        for (long[] e : k.bar) w.print(" <M" + e[1] + ",X" + e[0] + ">");
        w.println(" <= " + k.ub);
      }
      w.println("VARIABLES " + vars.size());
      for (int j = 0; j < vars.size(); ++j) {
        Var v = vars.get(j);
        w.println("  " + label(v.name, "x", j) + ": " + v.lb + " <= x <= " + v.ub + (v.integer ? " INTEGER" : ""));
      }
      w.println("CONES " + cones.size());
      for (int k = 0; k < cones.size(); ++k) {
        Cone cone = cones.get(k);
        w.print("  " + label(cone.name, "k", k) + ": " + cone.type + (cone.type == ConeType.ppow || cone.type == ConeType.dpow ? "(" + cone.alpha + ")" : "") + " (");
        for (int t = 0; t < cone.members.length; ++t) w.print((t > 0 ? ", " : "") + label(vars.get(cone.members[t]).name, "x", cone.members[t]));
        w.println(")");
      }
      w.println("BARVARIABLES " + bardim.size());
      for (int j = 0; j < bardim.size(); ++j) w.println("  X" + j + ": order " + bardim.get(j));
      w.println("SYMMATRICES " + symmats.size());
      for (int m = 0; m < symmats.size(); ++m) {
        SymMat s = symmats.get(m);
        w.print("  M" + m + ": order " + s.dim);
        for (int t = 0; t < s.v.length; ++t) w.print(" (" + s.k[t] + "," + s.l[t] + ")=" + s.v[t]);
        w.println();
      }
    }
    catch (IOException e) {
      throw new Exception(rescode.err_file_write.value, ": " + file);
    }
  }

  private static String label(String name, String prefix, int idx) { return name.isEmpty() ? prefix + idx : name; }
  private static String term(double v, String name, int j) { return (v < 0 ? "- " : "+ ") + Math.abs(v) + " " + label(name, "x", j); }
  private static String barterm(int j, TreeMap<Long, Double> m) {
    StringBuilder sb = new StringBuilder("+ <C" + j + ",X" + j + ">[");
    for (Map.Entry<Long, Double> e : m.entrySet()) sb.append(" (").append(e.getKey() >> 32).append(",").append(e.getKey() & 0xffffffffL).append(")=").append(e.getValue());
    return sb.append(" ]").toString();
  }

  // ------------------------------------------------------------------ solving

  private long started;
  private rescode stopcode;

  public rescode optimize() {
    started = System.nanoTime();
    breakflag = false;
    stopcode = rescode.ok;
    java.util.Arrays.fill(dinf, 0.0);
    java.util.Arrays.fill(iinf, 0);
    java.util.Arrays.fill(liinf, 0L);
    sols.clear();
    for (Cone k : cones)
      if (k.type == null) throw new Exception(rescode.err_inv_cone_type.value, ": cone " + k.name + " has no type");
    iinf[iinfitem.opt_numvar.value] = vars.size();
    iinf[iinfitem.opt_numcon.value] = cons.size();
    boolean mio = vars.stream().anyMatch(v -> v.integer);
    callback(callbackcode.begin_optimizer);
    if (mio) solveMio(); else solveConic();
    dinf[dinfitem.optimizer_time.value] = seconds();
    iinf[iinfitem.optimize_response.value] = stopcode.value;
    callback(callbackcode.end_optimizer);
    return stopcode;
  }

  private double seconds() { return (System.nanoTime() - started) * 1e-9; }

  private boolean callback(callbackcode code) {
    boolean stop = false;
    if (progress != null && progress.progress(code) != 0) stop = true;
    if (datacallback != null && datacallback.callback(code, dinf.clone(), iinf.clone(), liinf.clone()) != 0) stop = true;
    stop = stop || breakflag;
    if (stop && stopcode == rescode.ok) stopcode = rescode.trm_user_callback;
    return stop;
  }

  private void log(String line) {
    if (log == null || ipar[iparam.log.value] <= 0) return;
    try {
      log.write(line + "\n");
      log.flush();
    }
    catch (IOException e) {
      throw new Exception(rescode.err_file_write.value, ": log");
    }
  }

  private void solveConic() {
    callback(callbackcode.begin_conic);
    Solution s = relaxation(null, null, callbackcode.conic);
    sols.put("interior", s);
    dinf[dinfitem.sol_itr_primal_obj.value] = s.pobj;
    dinf[dinfitem.sol_itr_dual_obj.value] = s.dobj;
    callback(callbackcode.end_conic);
  }

  private int barsize() {
    int n = 0;
    for (int d : bardim) n += d * (d + 1) / 2;
    return n;
  }

  /** The conic relaxation with the variable bounds lb, ub (null: the task's own). */
  private Solution relaxation(double[] lb, double[] ub, callbackcode itercode) {
    final int nv = vars.size(), nb = bardim.size(), nbar = barsize();
    final int n = nv + nbar;
    final double sign = maximize ? -1.0 : 1.0;
    int[] bo = baroffsets();

    double[] cc = new double[n];
    for (Map.Entry<Integer, Double> e : c.entrySet()) cc[e.getKey()] += sign * e.getValue();
    for (Map.Entry<Integer, TreeMap<Long, Double>> e : barc.entrySet())
      for (Map.Entry<Long, Double> t : e.getValue().entrySet())
        cc[nv + svec(bo, e.getKey(), t.getKey())] += sign * t.getValue() * ((t.getKey() >> 32) == (t.getKey() & 0xffffffffL) ? 1 : Math.sqrt(2));

    double[][] arow = new double[cons.size()][];
    for (int i = 0; i < cons.size(); ++i) arow[i] = rowvector(cons.get(i), n, bo);

    ConicSolver cs = new ConicSolver(n, cc);
    // Duals are read back through these: kind 0 row, 1 variable; side -1 lower, +1 upper, 0 both
    List<int[]> linrows = new ArrayList<>();
    for (int i = 0; i < cons.size(); ++i) bounds(cs, linrows, 0, i, arow[i], cons.get(i).lb, cons.get(i).ub);
    for (int j = 0; j < nv; ++j) {
      double[] e = new double[n];
      e[j] = 1.0;
      bounds(cs, linrows, 1, j, e, lb == null ? vars.get(j).lb : lb[j], ub == null ? vars.get(j).ub : ub[j]);
    }
    int conestart = cs.rows.size();
    for (Cone k : cones) {
      int d = k.members.length;
      double[][] a = new double[d][n];
      for (int t = 0; t < d; ++t) a[t][k.members[t]] = -1.0;
      if (k.type == ConeType.rquad) {
        for (int t = 0; t < 2; ++t) {
          a[t][k.members[0]] = -Math.sqrt(0.5);
          a[t][k.members[1]] = t == 0 ? -Math.sqrt(0.5) : Math.sqrt(0.5);
        }
      }
      int type = k.type == ConeType.quad || k.type == ConeType.rquad ? ConicSolver.SOC
               : k.type == ConeType.pexp ? ConicSolver.EXP : k.type == ConeType.dexp ? ConicSolver.DEXP
               : k.type == ConeType.ppow ? ConicSolver.POW : ConicSolver.DPOW;
      cs.add(type, a, new double[d], 0, k.alpha);
    }
    int psdstart = cs.rows.size();
    for (int j = 0; j < nb; ++j) {
      int len = bardim.get(j) * (bardim.get(j) + 1) / 2;
      double[][] a = new double[len][n];
      for (int t = 0; t < len; ++t) a[t][nv + bo[j] + t] = -1.0;
      cs.add(ConicSolver.PSD, a, new double[len], bardim.get(j), 0.0);
    }

    double maxtime = dpar[dparam.optimizer_max_time.value];
    cs.solve(ipar[iparam.intpnt_max_iterations.value],
             dpar[dparam.intpnt_co_tol_pfeas.value], dpar[dparam.intpnt_co_tol_dfeas.value], dpar[dparam.intpnt_co_tol_rel_gap.value],
             Math.max(dpar[dparam.intpnt_co_tol_infeas.value], 1e-12),
             s -> {
               iinf[iinfitem.intpnt_iter.value] = s.iter;
               dinf[dinfitem.intpnt_primal_feas.value] = s.pres;
               dinf[dinfitem.intpnt_dual_feas.value] = s.dres;
               dinf[dinfitem.intpnt_primal_obj.value] = sign * s.pobj + cfix;
               dinf[dinfitem.intpnt_dual_obj.value] = sign * s.dobj + cfix;
               dinf[dinfitem.intpnt_time.value] = seconds();
               log(String.format("ITE %6d  PFEAS %.3e  DFEAS %.3e  GAP %.3e  POBJ %.8e  DOBJ %.8e", s.iter, s.pres, s.dres, s.gap,
                                 sign * s.pobj + cfix, sign * s.dobj + cfix));
               if (maxtime >= 0 && seconds() > maxtime) { stopcode = rescode.trm_max_time; return true; }
               return callback(itercode) || stopcode != rescode.ok;
             });
    if (cs.iter >= ipar[iparam.intpnt_max_iterations.value] && cs.status.equals("unknown") && stopcode == rescode.ok)
      stopcode = rescode.trm_max_iterations;
    iinf[iinfitem.intpnt_iter.value] = cs.iter;

    // Back to the task's terms
    Solution sol = new Solution();
    final int m = cons.size();
    sol.xx = java.util.Arrays.copyOf(cs.x, nv);
    sol.barx = new double[nbar];
    sol.bars = new double[nbar];
    for (int j = 0; j < nb; ++j) svecscale(cs.x, nv + bo[j], bardim.get(j), sol.barx, bo[j], 1 / Math.sqrt(2));
    sol.xc = new double[m];
    for (int i = 0; i < m; ++i) sol.xc[i] = ConicSolver.dot(arow[i], cs.x);
    sol.slc = new double[m]; sol.suc = new double[m];
    sol.slx = new double[nv]; sol.sux = new double[nv]; sol.snx = new double[nv];
    for (int r = 0; r < linrows.size(); ++r) {
      int[] lr = linrows.get(r);
      double yv = cs.y[r];
      double lo = lr[2] < 0 ? yv : lr[2] == 0 ? Math.max(-yv, 0) : 0, up = lr[2] > 0 ? yv : lr[2] == 0 ? Math.max(yv, 0) : 0;
      if (lr[0] == 0) { sol.slc[lr[1]] += lo; sol.suc[lr[1]] += up; }
      else { sol.slx[lr[1]] += lo; sol.sux[lr[1]] += up; }
    }
    for (int r = conestart; r < psdstart; ++r)
      for (int j = 0; j < nv; ++j) sol.snx[j] -= cs.rows.get(r)[j] * cs.y[r];
    double[] ys = new double[nbar];
    for (int t = 0; t < nbar; ++t) ys[t] = cs.y[psdstart + t];
    for (int j = 0; j < nb; ++j) svecscale(ys, bo[j], bardim.get(j), sol.bars, bo[j], 1 / Math.sqrt(2));
    if (maximize)
      for (double[] a : new double[][] { sol.slc, sol.suc, sol.slx, sol.sux, sol.snx, sol.bars })
        for (int k = 0; k < a.length; ++k) a[k] = -a[k];
    sol.y = new double[m];
    for (int i = 0; i < m; ++i) sol.y[i] = sol.slc[i] - sol.suc[i];

    boolean cert = !cs.status.equals("optimal");
    sol.pobj = objective(sol.xx, sol.barx, bo, !cs.status.equals("unbounded"));
    sol.dobj = (cert ? 0.0 : cfix);
    for (int i = 0; i < m; ++i) sol.dobj += dualterm(cons.get(i).lb, sol.slc[i]) - dualterm(cons.get(i).ub, sol.suc[i]);
    for (int j = 0; j < nv; ++j)
      sol.dobj += dualterm(lb == null ? vars.get(j).lb : lb[j], sol.slx[j]) - dualterm(ub == null ? vars.get(j).ub : ub[j], sol.sux[j]);
    switch (cs.status) {
      case "optimal": sol.prosta = "PrimalAndDualFeasible"; sol.psta = "Optimal"; sol.dsta = "Optimal"; break;
      case "infeasible": sol.prosta = "PrimalInfeasible"; sol.psta = "Unknown"; sol.dsta = "Certificate"; break;
      case "unbounded": sol.prosta = "DualInfeasible"; sol.psta = "Certificate"; sol.dsta = "Unknown"; break;
      default: sol.prosta = "Unknown"; sol.psta = "Unknown"; sol.dsta = "Unknown";
    }
    return sol;
  }

  private static double dualterm(double bound, double dual) { return Double.isInfinite(bound) ? 0.0 : bound * dual; }

  private double objective(double[] xx, double[] barx, int[] bo, boolean withfix) {
    double v = withfix ? cfix : 0.0;
    for (Map.Entry<Integer, Double> e : c.entrySet()) v += e.getValue() * xx[e.getKey()];
    for (Map.Entry<Integer, TreeMap<Long, Double>> e : barc.entrySet())
      for (Map.Entry<Long, Double> t : e.getValue().entrySet()) {
        int k = (int) (t.getKey() >> 32), l = (int) (t.getKey() & 0xffffffffL);
        v += (k == l ? 1 : 2) * t.getValue() * barx[bo[e.getKey()] + ConicSolver.tri(bardim.get(e.getKey()), k, l)];
      }
    return v;
  }

  private int svec(int[] bo, int j, long kl) {
    return bo[j] + ConicSolver.tri(bardim.get(j), (int) (kl >> 32), (int) (kl & 0xffffffffL));
  }

  /** Start of each semidefinite variable's lower triangle in the scalarised order. */
  private int[] baroffsets() {
    int[] bo = new int[bardim.size()];
    for (int j = 1; j < bo.length; ++j) bo[j] = bo[j - 1] + bardim.get(j - 1) * (bardim.get(j - 1) + 1) / 2;
    return bo;
  }

  /**
   * Copies a lower triangle of order d with its off-diagonal entries times f: sqrt 2 gives the
   * scaled form the solver works in, 1/sqrt 2 turns it back to plain values.
   */
  private static void svecscale(double[] v, int off, int d, double[] out, int outoff, double f) {
    for (int l = 0; l < d; ++l)
      for (int k = l; k < d; ++k) {
        int t = ConicSolver.tri(d, k, l);
        out[outoff + t] = v[off + t] * (k == l ? 1.0 : f);
      }
  }

  private double[] rowvector(Con k, int n, int[] bo) {
    double[] a = new double[n];
    for (Map.Entry<Integer, Double> e : k.a.entrySet()) a[e.getKey()] += e.getValue();
    for (long[] t : k.bar) {
      SymMat s = symmats.get((int) t[1]);
      int j = (int) t[0];
      for (int q = 0; q < s.v.length; ++q)
        a[vars.size() + bo[j] + ConicSolver.tri(bardim.get(j), s.k[q], s.l[q])] += s.v[q] * (s.k[q] == s.l[q] ? 1 : Math.sqrt(2));
    }
    return a;
  }

  /** Rows for lb <= a.x <= ub: one equality, or a lower and an upper inequality. */
  private static void bounds(ConicSolver cs, List<int[]> linrows, int kind, int idx, double[] a, double lb, double ub) {
    if (lb == ub) {
      cs.add(ConicSolver.ZERO, new double[][] { a }, new double[] { lb }, 0, 0.0);
      linrows.add(new int[] { kind, idx, 0 });
      return;
    }
    if (!Double.isInfinite(lb)) {
      double[] na = new double[a.length];
      for (int j = 0; j < a.length; ++j) na[j] = -a[j];
      cs.add(ConicSolver.NONNEG, new double[][] { na }, new double[] { -lb }, 0, 0.0);
      linrows.add(new int[] { kind, idx, -1 });
    }
    if (!Double.isInfinite(ub)) {
      cs.add(ConicSolver.NONNEG, new double[][] { a }, new double[] { ub }, 0, 0.0);
      linrows.add(new int[] { kind, idx, 1 });
    }
  }

  /** Branch and bound over the conic relaxation, depth first. */
  private void solveMio() {
    callback(callbackcode.begin_mio);
    final int nv = vars.size();
    final double inttol = dpar[dparam.mio_tol_abs_relax_int.value];
    final double sign = maximize ? -1.0 : 1.0;
    double[] lb = new double[nv], ub = new double[nv];
    for (int j = 0; j < nv; ++j) { lb[j] = vars.get(j).lb; ub[j] = vars.get(j).ub; }
    Solution best = null;
    double bestobj = Double.POSITIVE_INFINITY;
    double[] init = initxx.get("integer");
    if (init != null) {
      // fixed variables, such as the constant column, take their value
      init = java.util.Arrays.copyOf(init, nv);
      for (int j = 0; j < nv; ++j) if (lb[j] == ub[j]) init[j] = lb[j];
    }
    if (init != null && feasible(init)) {
      best = integerSolution(init, new double[barsize()]);
      bestobj = sign * best.pobj;
      iinf[iinfitem.mio_construct_solution.value] = 1;
      dinf[dinfitem.mio_construct_solution_obj.value] = best.pobj;
    }
    List<double[][]> stack = new ArrayList<>();
    stack.add(new double[][] { lb, ub });
    double rootbound = Double.NEGATIVE_INFINITY;
    boolean unbounded = false, complete = true;
    int maxrelax = ipar[iparam.mio_max_num_relaxs.value];
    double maxtime = dpar[dparam.mio_max_time.value];
    int numrelax = 0, numbranch = 0;
    while (!stack.isEmpty()) {
      if ((maxrelax >= 0 && numrelax >= maxrelax) || (maxtime >= 0 && seconds() > maxtime) || stopcode != rescode.ok) {
        complete = false;
        break;
      }
      double[][] node = stack.remove(stack.size() - 1);
      Solution r = relaxation(node[0], node[1], callbackcode.im_mio);
      liinf[liinfitem.mio_intpnt_iter.value] += iinf[iinfitem.intpnt_iter.value];
      ++numrelax;
      if (r.prosta.equals("PrimalInfeasible")) continue;
      if (r.prosta.equals("DualInfeasible")) { unbounded = true; complete = false; break; }
      if (!r.psta.equals("Optimal")) { complete = false; continue; }
      double obj = sign * r.pobj;
      if (numrelax == 1) rootbound = obj;
      if (obj >= bestobj - 1e-9 * (1 + Math.abs(bestobj))) continue;
      int branch = -1;
      double frac = inttol;
      for (int j = 0; j < nv; ++j)
        if (vars.get(j).integer) {
          double f = Math.abs(r.xx[j] - Math.rint(r.xx[j]));
          if (f > frac) { frac = f; branch = j; }
        }
      if (branch < 0) {
        Solution s = integerSolution(r.xx, r.barx);
        best = s;
        bestobj = sign * s.pobj;
        callback(callbackcode.new_int_mio);
        continue;
      }
      ++numbranch;
      double v = r.xx[branch];
      double[] ub2 = node[1].clone(), lb2 = node[0].clone();
      ub2[branch] = Math.floor(v);
      lb2[branch] = Math.ceil(v);
      // the side nearer the relaxed value is searched first
      boolean upfirst = v - Math.floor(v) > 0.5;
      stack.add(upfirst ? new double[][] { node[0], ub2 } : new double[][] { lb2, node[1] });
      stack.add(upfirst ? new double[][] { lb2, node[1] } : new double[][] { node[0], ub2 });
    }
    iinf[iinfitem.mio_num_relax.value] = numrelax;
    iinf[iinfitem.mio_num_branch.value] = numbranch;
    iinf[iinfitem.mio_numint.value] = (int) vars.stream().filter(v -> v.integer).count();
    Solution s = best;
    if (s == null) {
      s = integerSolution(new double[nv], new double[barsize()]);
      s.psta = "Unknown";
      s.prosta = complete ? "PrimalInfeasible" : unbounded ? "DualInfeasible" : "Unknown";
    }
    else {
      s.psta = complete ? "Optimal" : "Feasible";
      s.dobj = complete ? s.pobj : sign * rootbound;
      dinf[dinfitem.mio_obj_int.value] = s.pobj;
      dinf[dinfitem.mio_obj_bound.value] = s.dobj;
      dinf[dinfitem.sol_itg_primal_obj.value] = s.pobj;
    }
    sols.put("integer", s);
    callback(callbackcode.end_mio);
  }

  private boolean feasible(double[] xx) {
    final double tol = 1e-6;
    for (int j = 0; j < vars.size(); ++j) {
      Var v = vars.get(j);
      if (xx[j] < v.lb - tol || xx[j] > v.ub + tol) return false;
      if (v.integer && Math.abs(xx[j] - Math.rint(xx[j])) > tol) return false;
    }
    if (!cones.isEmpty() || !bardim.isEmpty()) return false;
    for (Con k : cons) {
      if (!k.bar.isEmpty()) return false;
      double a = 0;
      for (Map.Entry<Integer, Double> e : k.a.entrySet()) a += e.getValue() * xx[e.getKey()];
      if (a < k.lb - tol || a > k.ub + tol) return false;
    }
    return true;
  }

  /** An integer solution from xx and barx, with its integer variables rounded. */
  private Solution integerSolution(double[] xx, double[] barx) {
    Solution s = new Solution();
    int nv = vars.size(), m = cons.size(), nbar = barsize();
    s.xx = xx.clone();
    for (int j = 0; j < nv; ++j) if (vars.get(j).integer) s.xx[j] = Math.rint(s.xx[j]);
    s.barx = barx;
    s.bars = new double[nbar];
    s.slx = new double[nv]; s.sux = new double[nv]; s.snx = new double[nv];
    s.slc = new double[m]; s.suc = new double[m]; s.y = new double[m];
    int[] bo = baroffsets();
    double[] z = java.util.Arrays.copyOf(s.xx, nv + nbar);
    for (int j = 0; j < bo.length; ++j) svecscale(barx, bo[j], bardim.get(j), z, nv + bo[j], Math.sqrt(2));
    s.xc = new double[m];
    for (int i = 0; i < m; ++i) s.xc[i] = ConicSolver.dot(rowvector(cons.get(i), nv + nbar, bo), z);
    s.pobj = objective(s.xx, s.barx, bo, true);
    s.dobj = s.pobj;
    s.prosta = "PrimalFeasible";
    s.psta = "Feasible";
    s.dsta = "Undefined";
    return s;
  }
}
