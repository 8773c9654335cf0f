/*
 * Part of the stand-in for the native optimizer behind privelix.Task (see Task.java): a compact
 * conic solver, not the real optimizer. It runs a first-order splitting method (ADMM) on the
 * homogeneous self-dual embedding of
 *
 *   minimize c.x  subject to  A x + s = b,  s in K,
 *
 * where K is a product of zero cones, nonnegative orthants, quadratic cones, semidefinite cones
 * (in scaled lower-triangle form), primal and dual exponential cones and primal and dual power
 * cones. It yields primal and dual solutions, or certificates of primal or dual infeasibility.
 */
package privelix;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

class ConicSolver {
  static final int ZERO = 0, NONNEG = 1, SOC = 2, PSD = 3, EXP = 4, DEXP = 5, POW = 6, DPOW = 7;

  /** Rows start..start+len-1 of A form one cone; dim is the order of a semidefinite block. */
  static class Block {
    final int type, start, len, dim;
    final double alpha;
    Block(int type, int start, int len, int dim, double alpha) {
      this.type = type; this.start = start; this.len = len; this.dim = dim; this.alpha = alpha;
    }
  }

  /** Asked once an iteration; true stops the solve. */
  interface Monitor { boolean iteration(ConicSolver s); }

  final int n;
  final List<double[]> rows = new ArrayList<>();
  final List<Double> rhs = new ArrayList<>();
  final List<Block> blocks = new ArrayList<>();
  final double[] c;

  /** Set by solve: "optimal", "infeasible" (y is a certificate), "unbounded" (x is) or "unknown". */
  String status = "unknown";
  double[] x, y, s;
  int iter;
  double pres, dres, gap, pobj, dobj;

  ConicSolver(int n, double[] c) {
    this.n = n;
    this.c = c;
  }

  /** Appends a block of rows, each row a dense vector of length n. */
  void add(int type, double[][] a, double[] b, int dim, double alpha) {
    blocks.add(new Block(type, rows.size(), a.length, dim, alpha));
    for (int i = 0; i < a.length; ++i) {
      rows.add(a[i]);
      rhs.add(b[i]);
    }
  }

  void solve(int maxiter, double epsp, double epsd, double epsg, double epsinf, Monitor mon) {
    final int m = rows.size(), N = n + m + 1;
    double[][] A = rows.toArray(new double[m][]);
    double[] b = new double[m];
    for (int i = 0; i < m; ++i) b[i] = rhs.get(i);

    // Equilibrate: rows of a cone block share one factor, so the cones are kept.
    double[] D = new double[m], E = new double[n];
    java.util.Arrays.fill(D, 1.0);
    java.util.Arrays.fill(E, 1.0);
    double[][] As = new double[m][];
    for (int i = 0; i < m; ++i) As[i] = A[i].clone();
    for (int pass = 0; pass < 10; ++pass) {
      for (Block bl : blocks) {
        double nrm = 0;
        for (int i = bl.start; i < bl.start + bl.len; ++i) {
          double ni = 0;
          for (int j = 0; j < n; ++j) ni = Math.max(ni, Math.abs(As[i][j]));
          if (bl.type == ZERO || bl.type == NONNEG) scaleRow(As, D, i, ni);
          else nrm = Math.max(nrm, ni);
        }
        if (bl.type != ZERO && bl.type != NONNEG)
          for (int i = bl.start; i < bl.start + bl.len; ++i) scaleRow(As, D, i, nrm);
      }
      for (int j = 0; j < n; ++j) {
        double nj = 0;
        for (int i = 0; i < m; ++i) nj = Math.max(nj, Math.abs(As[i][j]));
        double f = nj > 1e-12 ? 1.0 / Math.sqrt(nj) : 1.0;
        E[j] *= f;
        for (int i = 0; i < m; ++i) As[i][j] *= f;
      }
    }
    double[] bs = new double[m], cs = new double[n];
    for (int i = 0; i < m; ++i) bs[i] = D[i] * b[i];
    for (int j = 0; j < n; ++j) cs[j] = E[j] * c[j];

    RealMatrix M = new Array2DRowRealMatrix(N, N);
    for (int k = 0; k < N; ++k) M.setEntry(k, k, 1.0);
    for (int i = 0; i < m; ++i)
      for (int j = 0; j < n; ++j) {
        M.setEntry(j, n + i, As[i][j]);
        M.setEntry(n + i, j, -As[i][j]);
      }
    for (int j = 0; j < n; ++j) {
      M.setEntry(j, N - 1, cs[j]);
      M.setEntry(N - 1, j, -cs[j]);
    }
    for (int i = 0; i < m; ++i) {
      M.setEntry(n + i, N - 1, bs[i]);
      M.setEntry(N - 1, n + i, -bs[i]);
    }
    DecompositionSolver lu = new LUDecomposition(M).getSolver();

    double[] u = new double[N], v = new double[N];
    u[N - 1] = 1.0;
    v[N - 1] = 1.0;
    final double relax = 1.5;
    double nb = norm(b), nc = norm(c);
    x = new double[n];
    y = new double[m];
    s = new double[m];
    for (iter = 1; iter <= maxiter; ++iter) {
      double[] w = new double[N];
      for (int k = 0; k < N; ++k) w[k] = u[k] + v[k];
      double[] ut = lu.solve(new ArrayRealVector(w, false)).toArray();
      double[] ur = new double[N];
      for (int k = 0; k < N; ++k) ur[k] = relax * ut[k] + (1 - relax) * u[k];
      for (int k = 0; k < N; ++k) u[k] = ur[k] - v[k];
      projectDual(u, n);
      u[N - 1] = Math.max(u[N - 1], 0.0);
      for (int k = 0; k < N; ++k) v[k] = v[k] - ur[k] + u[k];

      // Unscaled iterate, its residuals and the infeasibility tests
      double tau = u[N - 1], kap = v[N - 1];
      for (int j = 0; j < n; ++j) x[j] = E[j] * u[j];
      for (int i = 0; i < m; ++i) {
        y[i] = D[i] * u[n + i];
        s[i] = v[n + i] / D[i];
      }
      double cx = dot(c, x), by = dot(b, y);
      double[] r = new double[m];
      for (int i = 0; i < m; ++i) r[i] = dot(A[i], x) + s[i];
      double[] q = new double[n];
      for (int i = 0; i < m; ++i)
        for (int j = 0; j < n; ++j) q[j] += A[i][j] * y[i];
      String found = "unknown";
      if (tau > 1e-12 * Math.max(1.0, kap)) {
        double[] rp = new double[m], rd = new double[n];
        for (int i = 0; i < m; ++i) rp[i] = r[i] / tau - b[i];
        for (int j = 0; j < n; ++j) rd[j] = q[j] / tau + c[j];
        pres = norm(rp) / (1 + nb);
        dres = norm(rd) / (1 + nc);
        pobj = cx / tau;
        dobj = -by / tau;
        gap = Math.abs(pobj - dobj) / (1 + Math.abs(pobj) + Math.abs(dobj));
        if (pres < epsp && dres < epsd && gap < epsg) found = "optimal";
      }
      if (found.equals("unknown") && by < 0 && norm(q) / -by < epsinf) found = "infeasible";
      if (found.equals("unknown") && cx < 0 && norm(r) / -cx < epsinf) found = "unbounded";
      boolean stop = mon != null && mon.iteration(this);
      status = found;
      if (found.equals("infeasible")) scale(y, -1 / by);
      else if (found.equals("unbounded")) { scale(x, -1 / cx); scale(s, -1 / cx); }
      else if (found.equals("optimal") || stop) unscale(tau);
      if (stop || !found.equals("unknown")) break;
    }
    if (iter > maxiter) {
      iter = maxiter;
      unscale(u[N - 1]);
    }
  }

  /** The iterate of the embedding back to a solution: x, y and s divided by tau. */
  private void unscale(double tau) {
    if (tau <= 0) return;
    scale(x, 1 / tau);
    scale(y, 1 / tau);
    scale(s, 1 / tau);
  }

  private static void scaleRow(double[][] As, double[] D, int i, double nrm) {
    double f = nrm > 1e-12 ? 1.0 / Math.sqrt(nrm) : 1.0;
    D[i] *= f;
    for (int j = 0; j < As[i].length; ++j) As[i][j] *= f;
  }

  /** Projects the y part of u, at offset off, onto the dual cone of each block. */
  private void projectDual(double[] u, int off) {
    for (Block bl : blocks) {
      int o = off + bl.start;
      switch (bl.type) {
        case ZERO: break;
        case NONNEG: for (int k = 0; k < bl.len; ++k) u[o + k] = Math.max(u[o + k], 0.0); break;
        case SOC: projSoc(u, o, bl.len); break;
        case PSD: projPsd(u, o, bl.dim); break;
        case EXP: dual(u, o, bl.len, () -> projExp(u, o)); break;
        case DEXP: projExp(u, o); break;
        case POW: dual(u, o, bl.len, () -> projPow(u, o, bl.len, bl.alpha)); break;
        case DPOW: projPow(u, o, bl.len, bl.alpha); break;
        default: throw new IllegalStateException();
      }
    }
  }

  /** Moreau: the projection of v onto K* is v + the projection of -v onto K. */
  private static void dual(double[] u, int o, int len, Runnable projPrimalInPlace) {
    double[] v = java.util.Arrays.copyOfRange(u, o, o + len);
    for (int k = 0; k < len; ++k) u[o + k] = -v[k];
    projPrimalInPlace.run();
    for (int k = 0; k < len; ++k) u[o + k] += v[k];
  }

  /** t >= ||x||. */
  static void projSoc(double[] u, int o, int len) {
    double t = u[o], nx = 0;
    for (int k = 1; k < len; ++k) nx += u[o + k] * u[o + k];
    nx = Math.sqrt(nx);
    if (nx <= t) return;
    if (nx <= -t) {
      for (int k = 0; k < len; ++k) u[o + k] = 0.0;
      return;
    }
    double a = (t + nx) / 2;
    u[o] = a;
    for (int k = 1; k < len; ++k) u[o + k] *= a / nx;
  }

  /** Index of (k,l), k >= l, in the lower triangle of order d taken column by column. */
  static int tri(int d, int k, int l) { return l * (2 * d - l - 1) / 2 + k; }

  static void projPsd(double[] u, int o, int d) {
    double[][] X = new double[d][d];
    for (int l = 0; l < d; ++l)
      for (int k = l; k < d; ++k)
        X[k][l] = X[l][k] = u[o + tri(d, k, l)] / (k == l ? 1.0 : Math.sqrt(2));
    EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(X, false));
    double[] ev = ed.getRealEigenvalues();
    RealMatrix V = ed.getV();
    double[][] P = new double[d][d];
    for (int e = 0; e < d; ++e)
      if (ev[e] > 0)
        for (int k = 0; k < d; ++k)
          for (int l = 0; l <= k; ++l)
            P[k][l] += ev[e] * V.getEntry(k, e) * V.getEntry(l, e);
    for (int l = 0; l < d; ++l)
      for (int k = l; k < d; ++k)
        u[o + tri(d, k, l)] = P[k][l] * (k == l ? 1.0 : Math.sqrt(2));
  }

  /** x0 >= x1 exp(x2/x1), x1 > 0, and its closure. */
  static void projExp(double[] u, int o) {
    final double t = u[o], s = u[o + 1], r = u[o + 2];
    if ((s > 0 && s * Math.exp(r / s) <= t) || (s == 0 && r <= 0 && t >= 0)) return;
    if ((r > 0 && r * Math.exp(s / r) <= -Math.E * t) || (r == 0 && s <= 0 && t <= 0)) {
      u[o] = u[o + 1] = u[o + 2] = 0.0;
      return;
    }
    // The boundary is the face {(t,0,r): r <= 0, t >= 0} and the rays through (e^p, 1, p).
    double ft = Math.max(t, 0), fr = Math.min(r, 0);
    double dface = sq(t - ft) + sq(s) + sq(r - fr);
    java.util.function.DoubleUnaryOperator h = p -> (t * Math.exp(p) + s + r * p) / Math.sqrt(Math.exp(2 * p) + 1 + p * p);
    double best = -30, hb = h.applyAsDouble(best);
    for (double p = -30; p <= 30; p += 0.25) {
      double hp = h.applyAsDouble(p);
      if (hp > hb) { hb = hp; best = p; }
    }
    double lo = best - 0.25, hi = best + 0.25, g = (Math.sqrt(5) - 1) / 2;
    for (int k = 0; k < 80; ++k) {
      double a = hi - g * (hi - lo), b = lo + g * (hi - lo);
      if (h.applyAsDouble(a) > h.applyAsDouble(b)) hi = b; else lo = a;
    }
    double p = (lo + hi) / 2, hp = h.applyAsDouble(p);
    double dray = hp > 0 ? sq(t) + sq(s) + sq(r) - hp * hp : Double.POSITIVE_INFINITY;
    if (dray < dface) {
      double nd = Math.sqrt(Math.exp(2 * p) + 1 + p * p), sc = hp / nd;
      u[o] = sc * Math.exp(p);
      u[o + 1] = sc;
      u[o + 2] = sc * p;
    }
    else {
      u[o] = ft;
      u[o + 1] = 0.0;
      u[o + 2] = fr;
    }
  }

  /** x0^a x1^(1-a) >= ||x2:||, x0, x1 >= 0. */
  static void projPow(double[] u, int o, int len, double a) {
    double x = u[o], y = u[o + 1], rz = 0;
    for (int k = 2; k < len; ++k) rz += u[o + k] * u[o + k];
    rz = Math.sqrt(rz);
    if (x >= 0 && y >= 0 && Math.pow(x, a) * Math.pow(y, 1 - a) >= rz) return;
    if (x <= 0 && y <= 0 && Math.pow(-x, a) * Math.pow(-y, 1 - a) >= rz * Math.pow(a, a) * Math.pow(1 - a, 1 - a)) {
      for (int k = 0; k < len; ++k) u[o + k] = 0.0;
      return;
    }
    double r = rz / 2, px = Math.max(x, 0), py = Math.max(y, 0);
    for (int k = 0; k < 200 && rz > 0; ++k) {
      px = powx(r, x, rz, a);
      py = powx(r, y, rz, 1 - a);
      double f = Math.pow(px, a) * Math.pow(py, 1 - a) - r;
      if (Math.abs(f) < 1e-13) break;
      double dx = a * (rz - 2 * r) / (2 * px - x), dy = (1 - a) * (rz - 2 * r) / (2 * py - y);
      double fp = Math.pow(px, a) * Math.pow(py, 1 - a) * (a * dx / px + (1 - a) * dy / py) - 1;
      r = Math.min(Math.max(r - f / fp, 0), rz);
    }
    u[o] = px;
    u[o + 1] = py;
    for (int k = 2; k < len; ++k) u[o + k] = rz > 0 ? u[o + k] * r / rz : 0.0;
  }

  private static double powx(double r, double xh, double rh, double a) {
    return Math.max(0.5 * (xh + Math.sqrt(xh * xh + 4 * a * (rh - r) * r)), 1e-12);
  }

  private static double sq(double v) { return v * v; }

  static double dot(double[] a, double[] b) {
    double s = 0;
    for (int k = 0; k < a.length; ++k) s += a[k] * b[k];
    return s;
  }

  static double norm(double[] a) { return Math.sqrt(dot(a, a)); }

  private static void scale(double[] a, double f) {
    for (int k = 0; k < a.length; ++k) a[k] *= f;
  }
}
