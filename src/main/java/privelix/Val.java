/*
 * Holds the integer codes for each option group as static constants, with no methods or state.
 * Most groups come with a _min and _max constant that give the inclusive range of that group's
 * codes, and the codes between them run consecutively from the minimum, so a value can be tested
 * against the pair before it is used. The objective-sense and off/on groups have no such pair. All
 * members are compile-time constants, so Java inlines them into the classes that use them, and
 * changing a value means recompiling those classes.
 */
package privelix;

public final class Val
{
  /** Enumeration constants for basis identification (bi_code)

  0-4	 */
  public static final int bi_min =  0;
  /**
   * bi_max equals the last code, bi_reservered (4), so a code v is in range exactly when bi_min <=
   * v <= bi_max; adding a code to this group means raising this bound too.
   */
  public static final int bi_max =  4;
  public static final int bi_never =  0;
  public static final int bi_always =  1;
  public static final int bi_no_error =  2;
  public static final int bi_if_feasible =  3;
  public static final int bi_reservered =  4;

  /** Convexity check level (check_convexity_level)

  0-2	 */
  public static final int check_convexity_min =  0;
  /**
   * Three levels, 0..2; a requested level of 3 is above check_convexity_max and matches no
   * constant below.
   */
  public static final int check_convexity_max =  2;
  public static final int check_convexity_none =  0;
  public static final int check_convexity_simple =  1;
  public static final int check_convexity_full =  2;

  /** Compression types (compresstype)

  0-3	 */
  public static final int compress_min =  0;
  /**
   * compress_max (3) is the same number as compress_zstd, so a compression value of 4 falls
   * outside 0..3.
   */
  public static final int compress_max =  3;
  public static final int compress_none =  0;
  public static final int compress_free =  1;
  public static final int compress_gzip =  2;
  public static final int compress_zstd =  3;

  /** Data format types (dataformat)

  0-8	 */
  public static final int data_format_min =  0;
  /**
   * Nine formats, codes 0 through 8, with data_format_extension at the group's minimum of 0.
   */
  public static final int data_format_max =  8;
  public static final int data_format_extension =  0;
  public static final int data_format_mps =  1;
  public static final int data_format_lp =  2;
  public static final int data_format_op =  3;
  public static final int data_format_free_mps =  4;
  public static final int data_format_task =  5;
  public static final int data_format_ptf =  6;
  public static final int data_format_cb =  7;
  public static final int data_format_json_task =  8;

  /** Input/output modes (iomode)

  0-2	 */
  public static final int iomode_min =  0;
  public static final int iomode_max =  2;
  public static final int iomode_read =  0;
  public static final int iomode_write =  1;
  public static final int iomode_readwrite =  2;

  /** Specifies the branching direction (branchdir)

  0-7	 */
  public static final int branch_dir_min =  0;
  /**
   * Eight directions, 0..7, with branch_dir_max equal to branch_dir_pseudocost.
   */
  public static final int branch_dir_max =  7;
  public static final int branch_dir_free =  0;
  public static final int branch_dir_up =  1;
  public static final int branch_dir_down =  2;
  public static final int branch_dir_near =  3;
  public static final int branch_dir_far =  4;
  public static final int branch_dir_root_lp =  5;
  public static final int branch_dir_guided =  6;
  public static final int branch_dir_pseudocost =  7;

  /** Continuous mixed-integer solution type (miocontsol)

  0-3	 */
  public static final int mio_cont_sol_min =  0;
  public static final int mio_cont_sol_max =  3;
  public static final int mio_cont_sol_none =  0;
  public static final int mio_cont_sol_root =  1;
  public static final int mio_cont_sol_itg =  2;
  public static final int mio_cont_sol_itg_rel =  3;

  /** Integer restrictions (miomode)

  0-1	 */
  public static final int mio_mode_min =  0;
  /**
   * This group has only two modes, so a valid code here is 0 or 1.
   */
  public static final int mio_mode_max =  1;
  public static final int mio_mode_ignored =  0;
  public static final int mio_mode_satisfied =  1;

  /** Control the branch selection strategy  (mionodeselection)

  0-3	 */
  public static final int mio_node_selection_min =  0;
  public static final int mio_node_selection_max =  3;
  public static final int mio_node_selection_free =  0;
  public static final int mio_node_selection_first =  1;
  public static final int mio_node_selection_best =  2;
  public static final int mio_node_selection_pseudo =  3;

  /** MPS file format tyes (mpsformat)

  0-3	 */
  public static final int mps_format_min =  0;
  public static final int mps_format_max =  3;
  public static final int mps_format_strict =  0;
  public static final int mps_format_relaxed =  1;
  public static final int mps_format_free =  2;
  public static final int mps_format_cplex =  3;

  /** Minimize/maximize (objsense)

   */
  public static final int min =  0;
  public static final int max =  1;

  /** Off/on switch values.

   */

  public static final int off =  0;
  /**
   * off and on have the same values, 0 and 1, as presolve_mode_off and presolve_mode_on, but they
   * are separate constants.
   */
  public static final int on =  1;

  /** Problem solution types (optimizertype)

  0-6	 */
  public static final int optimizer_min =  0;
  public static final int optimizer_max =  6;
  public static final int optimizer_conic =  0;
  public static final int optimizer_dual_simplex =  1;
  /**
   * The free code differs from group to group: optimizer_free is 2, scaling_free is 0,
   * scaling_method_free is 1 and presolve_mode_free is 2. Codes therefore must not be carried from
   * one group to another by name.
   */
  public static final int optimizer_free =  2;
  public static final int optimizer_free_simplex =  3;
  public static final int optimizer_intpnt =  4;
  public static final int optimizer_mixed_int =  5;
  public static final int optimizer_primal_simplex =  6;

  /** Ordering strategies (orderingtype)

  0-5	 */
  public static final int order_method_min =  0;
  public static final int order_method_max =  5;
  public static final int order_method_free =  0;
  public static final int order_method_appminloc =  1;
  public static final int order_method_experimental =  2;
  public static final int order_method_try_graphpar =  3;
  public static final int order_method_force_graphpar =  4;
  public static final int order_method_none =  5;

  /** Control the presolve level. (presolvemode)

  0-2	 */
  public static final int presolve_mode_min =  0;
  public static final int presolve_mode_max =  2;
  public static final int presolve_mode_off =  0;
  public static final int presolve_mode_on =  1;
  public static final int presolve_mode_free =  2;

  /** Controls how much effort is used in scaling the problem. (scalingtype)

  0-3	 */
  public static final int scaling_min =  0;
  public static final int scaling_max =  3;
  public static final int scaling_free =  0;
  public static final int scaling_none =  1;
  public static final int scaling_moderate =  2;
  public static final int scaling_aggressive =  3;

  /** Controls the scaling method (scalingmethod)

  0-1	 */
  public static final int scaling_method_min =  0;
  public static final int scaling_method_max =  1;
  public static final int scaling_method_pow2 =  0;
  /**
   * Unlike scaling_free above, the free code in this group is its maximum, 1, not 0.
   */
  public static final int scaling_method_free =  1;

  /** Sensitivity types (sensitivitytype)

  0-0	 */
  public static final int sensitivity_type_min =  0;
  /**
   * Min and max are both 0, so basis is the only valid sensitivity code.
   */
  public static final int sensitivity_type_max =  0;
  public static final int sensitivity_type_basis =  0;

  /** Control the simplex variable selection strategy. (simselection)

  0-5	 */
  public static final int sim_selection_min =  0;
  public static final int sim_selection_max =  5;
  public static final int sim_selection_free =  0;
  public static final int sim_selection_full =  1;
  public static final int sim_selection_ase =  2;
  public static final int sim_selection_devex =  3;
  public static final int sim_selection_se =  4;
  public static final int sim_selection_partial =  5;

  /** Solve the primal or the dual form

  0-2	 */
  public static final int solve_min =  0;
  /**
   * solve_free (0) is the lower bound, followed by primal at 1 and dual at 2.
   */
  public static final int solve_max =  2;
  public static final int solve_free =  0;
  public static final int solve_primal =  1;
  public static final int solve_dual =  2;

  /** Solution starting point types (startpointtype)

  0-3	 */
  public static final int starting_point_min =  0;
  /**
   * Four starting-point codes, 0..3, with satisfy_bounds at the top of the range.
   */
  public static final int starting_point_max =  3;
  public static final int starting_point_free =  0;
  public static final int starting_point_guess =  1;
  public static final int starting_point_constant =  2;
  public static final int starting_point_satisfy_bounds =  3;

  /**
   * Maximum length of the license key.
   */
  public static final int license_buffer_length = 21;

  /**
   * Maximum length for strings passed to/from API.
   */
  public static final int max_str_len = 1024;

}
