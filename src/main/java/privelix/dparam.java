/*
 * Gives each floating-point parameter name an int code, 0 through 58 in declaration order. Codes
 * are converted back to names through a map that the static block builds once.
 */
package privelix;

public enum dparam
{
  ana_sol_infeas_tol(0),
  basis_rel_tol_s(1),
  basis_tol_s(2),
  basis_tol_x(3),
  check_convexity_rel_tol(4),
  data_sym_mat_tol(5),
  data_sym_mat_tol_huge(6),
  data_sym_mat_tol_large(7),
  data_tol_aij_huge(8),
  data_tol_aij_large(9),
  data_tol_bound_inf(10),
  data_tol_bound_wrn(11),
  data_tol_c_huge(12),
  data_tol_cj_large(13),
  data_tol_qij(14),
  data_tol_x(15),
  intpnt_co_tol_dfeas(16),
  intpnt_co_tol_infeas(17),
  intpnt_co_tol_mu_red(18),
  intpnt_co_tol_near_rel(19),
  intpnt_co_tol_pfeas(20),
  intpnt_co_tol_rel_gap(21),
  intpnt_qo_tol_dfeas(22),
  intpnt_qo_tol_infeas(23),
  intpnt_qo_tol_mu_red(24),
  intpnt_qo_tol_near_rel(25),
  intpnt_qo_tol_pfeas(26),
  intpnt_qo_tol_rel_gap(27),
  intpnt_tol_dfeas(28),
  intpnt_tol_dsafe(29),
  intpnt_tol_infeas(30),
  intpnt_tol_mu_red(31),
  intpnt_tol_path(32),
  intpnt_tol_pfeas(33),
  intpnt_tol_psafe(34),
  intpnt_tol_rel_gap(35),
  intpnt_tol_rel_step(36),
  intpnt_tol_step_size(37),
  lower_obj_cut(38),
  lower_obj_cut_finite_trh(39),
  mio_max_time(40),
  mio_rel_gap_const(41),
  mio_tol_abs_gap(42),
  mio_tol_abs_relax_int(43),
  mio_tol_feas(44),
  mio_tol_rel_dual_bound_improvement(45),
  mio_tol_rel_gap(46),
  optimizer_max_time(47),
  presolve_tol_abs_lindep(48),
  presolve_tol_aij(49),
  presolve_tol_rel_lindep(50),
  presolve_tol_s(51),
  presolve_tol_x(52),
  qcqo_reformulate_rel_drop_tol(53),
  semidefinite_tol_approx(54),
  sim_lu_tol_rel_piv(55),
  simplex_abs_tol_piv(56),
  upper_obj_cut(57),
  upper_obj_cut_finite_trh(58);

  /**
   * Keyed by code; if two constants shared a code, the one later in values() would replace the
   * earlier one in the map.
   */
  private static java.util.HashMap<Integer,dparam> valuemap = new java.util.HashMap<Integer,dparam>(dparam.size());
  static
  {
    for (var item : values()) valuemap.put(item.value,item);
  }

  /**
   * Matches the 59 constants and is used only as the map's starting capacity.
   */
  protected static int size() { return 59; }

  public final int value;
  public int getValue() { return value; }

  dparam(int v) { this.value = v; }

  /**
   * Unknown codes give null, for example fromValue(59), while fromValue(0) gives
   * ana_sol_infeas_tol.
   */
  public static dparam fromValue(int v) { return valuemap.get(v); }
}
