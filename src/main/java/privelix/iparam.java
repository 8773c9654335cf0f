/*
 * Gives each named integer parameter a fixed integer code and lets callers convert in both
 * directions. getValue and the public value field turn a constant into its code. fromValue turns a
 * code back into a constant through a static HashMap. The static block fills that map once, when
 * the class is initialised, and size() supplies the map's starting capacity.
 */
package privelix;

/** Enumeration for integer parameters. */
public enum iparam {
    /**
     * Codes start at 0 and rise by one per constant, so each constant's code currently equals its
     * ordinal(). Code should still read value rather than ordinal(), because the codes are given
     * explicitly.
     */
    ana_sol_basis(0),
    ana_sol_print_violated(1),
    auto_sort_a_before_opt(2),
    auto_update_sol_info(3),
    basis_solve_use_plus_one(4),
    bi_clean_optimizer(5),
    bi_ignore_max_iter(6),
    bi_ignore_num_error(7),
    bi_max_iterations(8),
    cache_license(9),
    check_convexity(10),
    compress_statfile(11),
    infeas_generic_names(12),
    infeas_prefer_primal(13),
    infeas_report_auto(14),
    infeas_report_level(15),
    intpnt_basis(16),
    intpnt_diff_step(17),
    intpnt_hotstart(18),
    intpnt_max_iterations(19),
    intpnt_max_num_cor(20),
    intpnt_max_num_refinement_steps(21),
    intpnt_multi_thread(22),
    intpnt_off_col_trh(23),
    intpnt_order_gp_num_seeds(24),
    intpnt_order_method(25),
    intpnt_purify(26),
    intpnt_regularization_use(27),
    intpnt_scaling(28),
    intpnt_solve_form(29),
    intpnt_starting_point(30),
    license_debug(31),
    license_pause_time(32),
    license_suppress_expire_wrns(33),
    license_trh_expiry_wrn(34),
    license_wait(35),
    log(36),
    log_ana_pro(37),
    log_bi(38),
    log_bi_freq(39),
    log_check_convexity(40),
    log_cut_second_opt(41),
    log_expand(42),
    log_feas_repair(43),
    log_file(44),
    log_include_summary(45),
    log_infeas_ana(46),
    log_intpnt(47),
    log_local_info(48),
    log_mio(49),
    log_mio_freq(50),
    log_order(51),
    log_presolve(52),
    log_response(53),
    log_sensitivity(54),
    log_sensitivity_opt(55),
    log_sim(56),
    log_sim_freq(57),
    log_sim_minor(58),
    log_storage(59),
    max_num_warnings(60),
    mio_branch_dir(61),
    mio_conic_outer_approximation(62),
    mio_cut_clique(63),
    mio_cut_cmir(64),
    mio_cut_gmi(65),
    mio_cut_implied_bound(66),
    mio_cut_knapsack_cover(67),
    mio_cut_selection_level(68),
    mio_feaspump_level(69),
    mio_heuristic_level(70),
    mio_max_num_branches(71),
    mio_max_num_relaxs(72),
    mio_max_num_root_cut_rounds(73),
    mio_max_num_solutions(74),
    mio_mode(75),
    mio_node_optimizer(76),
    mio_node_selection(77),
    mio_perspective_reformulate(78),
    mio_probing_level(79),
    mio_propagate_objective_constraint(80),
    mio_rins_max_nodes(81),
    mio_root_optimizer(82),
    mio_root_repeat_presolve_level(83),
    mio_seed(84),
    mio_vb_detection_level(85),
    mt_spincount(86),
    num_threads(87),
    opf_write_header(88),
    opf_write_hints(89),
    opf_write_line_length(90),
    opf_write_parameters(91),
    opf_write_problem(92),
    opf_write_sol_bas(93),
    opf_write_sol_itg(94),
    opf_write_sol_itr(95),
    opf_write_solutions(96),
    optimizer(97),
    param_read_case_name(98),
    param_read_ign_error(99),
    presolve_eliminator_max_fill(100),
    presolve_eliminator_max_num_tries(101),
    presolve_level(102),
    presolve_lindep_abs_work_trh(103),
    presolve_lindep_rel_work_trh(104),
    presolve_lindep_use(105),
    presolve_max_num_pass(106),
    presolve_max_num_reductions(107),
    presolve_use(108),
    primal_repair_optimizer(109),
    ptf_write_transform(110),
    read_debug(111),
    read_keep_free_con(112),
    read_lp_drop_new_vars_in_bou(113),
    read_lp_quoted_names(114),
    read_mps_format(115),
    read_mps_width(116),
    read_task_ignore_param(117),
    remove_unused_solutions(118),
    sensitivity_all(119),
    sensitivity_optimizer(120),
    sensitivity_type(121),
    sim_basis_factor_use(122),
    sim_degen(123),
    sim_dual_crash(124),
    sim_dual_phaseone_method(125),
    sim_dual_restrict_selection(126),
    sim_dual_selection(127),
    sim_exploit_dupvec(128),
    sim_hotstart(129),
    sim_hotstart_lu(130),
    sim_max_iterations(131),
    sim_max_num_setbacks(132),
    sim_non_singular(133),
    sim_primal_crash(134),
    sim_primal_phaseone_method(135),
    sim_primal_restrict_selection(136),
    sim_primal_selection(137),
    sim_refactor_freq(138),
    sim_reformulation(139),
    sim_save_lu(140),
    sim_scaling(141),
    sim_scaling_method(142),
    sim_seed(143),
    sim_solve_form(144),
    sim_stability_priority(145),
    sim_switch_optimizer(146),
    sol_filter_keep_basic(147),
    sol_filter_keep_ranged(148),
    sol_read_name_width(149),
    sol_read_width(150),
    solution_callback(151),
    timing_level(152),
    write_bas_constraints(153),
    write_bas_head(154),
    write_bas_variables(155),
    write_compression(156),
    write_data_param(157),
    write_free_con(158),
    write_generic_names(159),
    write_generic_names_io(160),
    write_ignore_incompatible_items(161),
    write_int_constraints(162),
    write_int_head(163),
    write_int_variables(164),
    write_lp_full_obj(165),
    write_lp_line_width(166),
    write_lp_quoted_names(167),
    write_lp_strict_format(168),
    write_lp_terms_per_line(169),
    write_mps_format(170),
    write_mps_int(171),
    write_precision(172),
    write_sol_barvariables(173),
    write_sol_constraints(174),
    write_sol_head(175),
    write_sol_ignore_invalid_names(176),
    write_sol_variables(177),
    write_task_inc_sol(178),
    /**
     * This is the highest code, 179. It is one less than the 180 returned by size().
     */
    write_xml_mode(179)
    ;

    /**
     * The hard-coded 180 equals the number of constants declared above. If constants are added
     * without changing it, fromValue still works, because the map only uses this number as an
     * initial capacity.
     */
    protected static int size() {
        return 180;
    }

    /**
     * @return The enum's integer value
     */
    public int getValue() {
        return value;
    }

    /**
     * Integer constructor
     *
     * @param v the integer
     */
    iparam(int v) {
        // Stores the code exactly as written in the constant's declaration. Reordering the
        // constants therefore changes their ordinals but not their codes.
        this.value = v;
    }

    /**
     * Get enum by value
     *
     * @param value the value
     * @return the enum
     */
    public static iparam fromValue(int value) {
        // The int is boxed to an Integer key and looked up in valuemap. Since HashMap.get returns
        // null for an absent key, fromValue(36) yields log, while fromValue(180) or fromValue(-1)
        // yields null rather than throwing.
        return valuemap.get(value);
    }

    /**
     * size() is only the starting capacity. With the default load factor of 0.75 the map still
     * resizes once while all 180 entries are added, so the number is not a limit on how many
     * entries fit.
     */
    private static java.util.HashMap<Integer, iparam> valuemap
            = new java.util.HashMap<Integer, iparam>(iparam.size());
    static {
        // Static initialisers run in textual order. By the time this loop runs, every constant has
        // been constructed and valuemap is no longer null. Moving this block above the field
        // declaration would make put fail on a null map. If two constants ever shared a code, the
        // later one in declaration order would overwrite the earlier one, and fromValue would
        // return only that later one.
        for (iparam item : iparam.values())
            valuemap.put(item.value, item);
    }

    /**
     * Assigned once in the constructor and never changed afterwards. It carries the same code that
     * getValue returns and that valuemap uses as its key.
     */
    public final int value;
}
