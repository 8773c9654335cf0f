/*
 * Names 90 information items by int code, 0 through 89 in declaration order, and maps codes back
 * to items. Each constant stores its code in value. Once the constants exist, the static block
 * fills valuemap from values(), and fromValue reads that map, so lookups rely on class
 * initialization having finished.
 */
package privelix;

public enum dinfitem
{
  bi_clean_dual_time(0),
  bi_clean_primal_time(1),
  bi_clean_time(2),
  bi_dual_time(3),
  bi_primal_time(4),
  bi_time(5),
  intpnt_dual_feas(6),
  intpnt_dual_obj(7),
  intpnt_factor_num_flops(8),
  intpnt_opt_status(9),
  intpnt_order_time(10),
  intpnt_primal_feas(11),
  intpnt_primal_obj(12),
  intpnt_time(13),
  mio_clique_separation_time(14),
  mio_cmir_separation_time(15),
  mio_construct_solution_obj(16),
  mio_dual_bound_after_presolve(17),
  mio_gmi_separation_time(18),
  mio_implied_bound_time(19),
  mio_knapsack_cover_separation_time(20),
  mio_obj_abs_gap(21),
  mio_obj_bound(22),
  mio_obj_int(23),
  mio_obj_rel_gap(24),
  mio_probing_time(25),
  mio_root_cutgen_time(26),
  mio_root_optimizer_time(27),
  mio_root_presolve_time(28),
  mio_time(29),
  mio_user_obj_cut(30),
  optimizer_time(31),
  presolve_eli_time(32),
  presolve_lindep_time(33),
  presolve_time(34),
  primal_repair_penalty_obj(35),
  qcqo_reformulate_max_perturbation(36),
  qcqo_reformulate_time(37),
  qcqo_reformulate_worst_cholesky_column_scaling(38),
  qcqo_reformulate_worst_cholesky_diag_scaling(39),
  rd_time(40),
  sim_dual_time(41),
  sim_feas(42),
  sim_obj(43),
  sim_primal_time(44),
  sim_time(45),
  sol_bas_dual_obj(46),
  sol_bas_dviolcon(47),
  sol_bas_dviolvar(48),
  sol_bas_nrm_barx(49),
  sol_bas_nrm_slc(50),
  sol_bas_nrm_slx(51),
  sol_bas_nrm_suc(52),
  sol_bas_nrm_sux(53),
  sol_bas_nrm_xc(54),
  sol_bas_nrm_xx(55),
  sol_bas_nrm_y(56),
  sol_bas_primal_obj(57),
  sol_bas_pviolcon(58),
  sol_bas_pviolvar(59),
  sol_itg_nrm_barx(60),
  sol_itg_nrm_xc(61),
  sol_itg_nrm_xx(62),
  sol_itg_primal_obj(63),
  sol_itg_pviolbarvar(64),
  sol_itg_pviolcon(65),
  sol_itg_pviolcones(66),
  sol_itg_pviolitg(67),
  sol_itg_pviolvar(68),
  sol_itr_dual_obj(69),
  sol_itr_dviolbarvar(70),
  sol_itr_dviolcon(71),
  sol_itr_dviolcones(72),
  sol_itr_dviolvar(73),
  sol_itr_nrm_bars(74),
  sol_itr_nrm_barx(75),
  sol_itr_nrm_slc(76),
  sol_itr_nrm_slx(77),
  sol_itr_nrm_snx(78),
  sol_itr_nrm_suc(79),
  sol_itr_nrm_sux(80),
  sol_itr_nrm_xc(81),
  sol_itr_nrm_xx(82),
  sol_itr_nrm_y(83),
  sol_itr_primal_obj(84),
  sol_itr_pviolbarvar(85),
  sol_itr_pviolcon(86),
  sol_itr_pviolcones(87),
  sol_itr_pviolvar(88),
  to_conic_time(89);

  /**
   * The initial capacity comes from size(); for 90 entries this number only affects when the map
   * grows, not what it contains.
   */
  private static java.util.HashMap<Integer,dinfitem> valuemap = new java.util.HashMap<Integer,dinfitem>(dinfitem.size());
  static
  {
    for (var item : values()) valuemap.put(item.value,item);
  }

  /**
   * This count has to be kept in step with the 90 constants by hand, because nothing here derives
   * it from values().
   */
  protected static int size() { return 90; }

  public final int value;
  public int getValue() { return value; }

  /**
   * Codes are given explicitly rather than taken from ordinal(), so reordering the constants
   * leaves each item's code unchanged.
   */
  dinfitem(int v) { this.value = v; }

  /**
   * Codes outside 0..89 have no entry and give null, for example fromValue(90); fromValue(89)
   * returns to_conic_time.
   */
  public static dinfitem fromValue(int v) { return valuemap.get(v); }
}
