package privelix;

/**
 * Each constant carries a fixed integer code that is separate from its position. Constants are
 * listed alphabetically rather than by code, so ordinal() does not match the code; use getValue()
 * or value. By prefix, the codes shown fall in these ranges: ok is 0, wrn_ is 50 to 960, err_ is
 * 1000 to 8003, and trm_ is 10000 to 10031.
 */
public enum rescode {
err_ad_invalid_codelist (3102),
err_api_array_too_small (3001),
err_api_cb_connect (3002),
err_api_fatal_error (3005),
err_api_internal (3999),
  /** Appending a cone with very high dimension. */
err_appending_too_big_cone (1311),
  /** An argument is too large. */
err_arg_is_too_large (1227),
  /** An argument is too small. */
err_arg_is_too_small (1226),
  /** An invalid dimension is specified. */
err_argument_dimension (1201),
err_argument_is_too_large (5005),
  /** The length of two arrays are expected to be equal, but they are not. */
err_argument_lenneq (1197),
  /** An array passed to the API as an argument does no contain a valid
      permutation. */
err_argument_perm_array (1299),
  /** An invalid argument type is passed to a function in the Fusion API. */
err_argument_type (1198),
err_bar_var_dim (3920),
err_basis (1266),
err_basis_factor (1610),
  /** The basis matrix is singular. */
err_basis_singular (1615),
  /** No blank name is legal in MPS files. */
err_blank_name (1070),
err_cbf_duplicate_acoord (7116),
err_cbf_duplicate_bcoord (7115),
  /** Two or more constraints have identical names. */
err_cbf_duplicate_con (7108),
  /** Duplicate integer declarations or overlapping ranges. */
err_cbf_duplicate_int (7110),
  /** Duplicate objective */
err_cbf_duplicate_obj (7107),
err_cbf_duplicate_objacoord (7114),
  /** Duplicate power cones. */
err_cbf_duplicate_pow_cones (7130),
  /** Duplicate power* cones. */
err_cbf_duplicate_pow_star_cones (7131),
  /** Duplicate PSDVAR definition. */
err_cbf_duplicate_psdvar (7123),
  /** Two or more variables have identical names. */
err_cbf_duplicate_var (7109),
  /** Invalid constraint type */
err_cbf_invalid_con_type (7112),
  /** Invalid cones. */
err_cbf_invalid_dimension_of_cones (7741),
  /** Invalid domain dimension, for instance an exponential cone with dimension
      different from 3. */
err_cbf_invalid_domain_dimension (7113),
  /** Invalid dimension of exponential cone. */
err_cbf_invalid_exp_dimension (7126),
  /** An integer index larger than the number of integer variables defined is
      specified in the INT section of a CBF file. */
err_cbf_invalid_int_index (7121),
  /** Invalid number of cones. */
err_cbf_invalid_number_of_cones (7740),
  /** Power should be a double value between 0 and 1. */
err_cbf_invalid_power (7132),
  /** Invalid number of a power cones. */
err_cbf_invalid_power_cone_index (7134),
  /** Invalid number of a power* cones. */
err_cbf_invalid_power_star_cone_index (7135),
err_cbf_invalid_psdvar_dimension (7124),
  /** Invalid variable type */
err_cbf_invalid_var_type (7111),
  /** Invalid number of variables */
err_cbf_no_variables (7102),
  /** Missing VER keyword */
err_cbf_no_version_specified (7105),
  /** Invalid objective sense. Only 'min', 'max' allowed. */
err_cbf_obj_sense (7101),
  /** Syntax error */
err_cbf_parse (7100),
  /** The dimension for a power cone is too large. */
err_cbf_power_cone_is_too_long (7133),
  /** The number of power cones defined does not match the index of the last cone
      in POWCONES/POW_STAR_CONES section of a CBF file. */
err_cbf_power_cone_mismatch (7138),
  /** The number of power* cones defined does not match the index of the last
      cone in POWCONES/POW_STAR_CONES section of a CBF file. */
err_cbf_power_star_cone_mismatch (7139),
  /** Syntax error */
err_cbf_syntax (7106),
  /** Too few constraints defined */
err_cbf_too_few_constraints (7118),
err_cbf_too_few_ints (7119),
  /** Two short a dimension declared in the PSDVAR section of a CBF file. */
err_cbf_too_few_psdvar (7125),
  /** Invalid number of variables */
err_cbf_too_few_variables (7117),
  /** Invalid number of constraints */
err_cbf_too_many_constraints (7103),
err_cbf_too_many_ints (7120),
  /** Invalid number of variables */
err_cbf_too_many_variables (7104),
  /** An unsupported power cone type encountered except of the 3D power cone. */
err_cbf_unhandled_power_cone_type (7136),
  /** An unsupported power* cone type encountered except of the 3D power* cone. */
err_cbf_unhandled_power_star_cone_type (7137),
  /** An unsupported feature in CBF file. */
err_cbf_unsupported (7122),
  /** A quadratic coefficient matrix in a constraint is not negative semidefinite. */
err_con_q_not_nsd (1294),
  /** A quadratic coefficient matrix in a constraint is not positive semidefinite. */
err_con_q_not_psd (1293),
  /** An invalid cone index is specified. */
err_cone_index (1300),
  /** A cone overlap. A variable is specified to be in two cones. */
err_cone_overlap (1302),
  /** A matrix appended to a conic constraint contains variables from different cones. */
err_cone_overlap_append (1307),
  /** Invalid cone parameter e.g. alpha in power cone is outside 0,1. */
err_cone_parameter (1320),
  /** An invalid variable is a member of a cone. */
err_cone_rep_var (1303),
  /** An invalid cone size is specified. */
err_cone_size (1301),
  /** An invalid cone type is specified. */
err_cone_type (1305),
  /** An invalid cone type string is encountered in a cone. */
err_cone_type_str (1306),
  /** Data file name does not have the correct "." + extension. */
err_data_file_ext (1055),
  /** Two constraint names are identical. */
err_dup_name (1071),
  /** Adding the same element in a matrix twice. */
err_duplicate_aij (1385),
  /** The barvariable name is used multiple times. */
err_duplicate_barvariable_names (4502),
  /** The name of a conic constraint is used multiple times. */
err_duplicate_cone_names (4503),
  /** The constraint name is used multiple times. */
err_duplicate_constraint_names (4500),
  /** The variable name is used multiple times. */
err_duplicate_variable_names (4501),
  /** End of file reached. */
err_end_of_file (1059),
  /** An error occurred during the factorization of a matrix. */
err_factor (1650),
err_feasrepair_cannot_relax (1700),
err_feasrepair_inconsistent_bound (1702),
  /** An error occurred while solving the relaxed problem. */
err_feasrepair_solving_relaxed (1701),
  /** Privelix license file not found. */
err_file_license (1007),
  /** File cannot be opened. */
err_file_open (1052),
  /** An error occurred while reading a file. */
err_file_read (1053),
err_file_write (1054),
err_final_solution (1560),
err_first (1570),
err_firsti (1285),
  /** The first index in sub is too small. */
err_firstj (1287),
  /** The lower and upper bound are identical. */
err_fixed_bound_values (1420),
  /** Unassigned. */
err_flexlm (1014),
  /** The format string is invalid. */
err_format_string (1072),
  /** The global optimizer can only be applied to problems without semidefinite
      variables. */
err_global_inv_conic_problem (1503),
err_huge_aij (1380),
  /** An entry in the c vector has a numerically huge value. */
err_huge_c (1375),
err_identical_tasks (3101),
  /** An invalid argument value. */
err_in_argument (1200),
  /** Index is negative. */
err_index (1235),
  /** Invalid index arr. */
err_index_arr_is_too_large (1222),
  /** An element in an index array is too small. */
err_index_arr_is_too_small (1221),
  /** Index is larger than the maximum index. */
err_index_is_too_large (1204),
  /** Index is smaller than the minimum index. */
err_index_is_too_small (1203),
err_inf_dou_index (1219),
  /** Invalid floating point constant name. */
err_inf_dou_name (1230),
err_inf_int_index (1220),
  /** Invalid integer constant name. */
err_inf_int_name (1231),
err_inf_lint_index (1225),
  /** Invalid long integer constant name. */
err_inf_lint_name (1234),
  /** Invalid inf item. */
err_inf_type (1232),
  /** Unassigned. */
err_infeas_undefined (3910),
err_infinite_bound (1400),
  /** An int32 in int64 variable cannot be casted to int32. */
err_int64_to_int32_cast (3800),
  /** An internal error occurred in PRIVELIX */
err_internal (3000),
  /** An internal error occurred during test. */
err_internal_test_failed (3500),
  /** An invalid value in aptre. */
err_inv_aptre (1253),
  /** An invalid bound key */
err_inv_bk (1255),
  /** An invalid bound key is specified for a constraint. */
err_inv_bkc (1256),
  /** An invalid bound key is specified for a variable. */
err_inv_bkx (1257),
  /** Invalid cone type specified (%d). */
err_inv_cone_type (1272),
  /** An invalid conic type string is encountered in a problem file. */
err_inv_cone_type_str (1271),
err_inv_marki (2501),
err_inv_markj (2502),
err_inv_name_item (1280),
err_inv_numi (2503),
err_inv_numj (2504),
  /** An invalid optimizer. */
err_inv_optimizer (1550),
  /** An invalid problem type. Probably caused by invalid integer or semidefinite variables. */
err_inv_problem (1500),
err_inv_qcon_subi (1405),
err_inv_qcon_subj (1406),
  /** Invalid index subk. */
err_inv_qcon_subk (1404),
  /** Invalid value element in the Q extension for a constraint. */
err_inv_qcon_val (1407),
err_inv_qobj_subi (1401),
err_inv_qobj_subj (1402),
  /** Invalid value element in the Q extension of the objective. */
err_inv_qobj_val (1403),
  /** An invalid value in sk. */
err_inv_sk (1270),
  /** Invalid stakey. */
err_inv_sk_str (1269),
  /** An invalid value in skc. */
err_inv_skc (1267),
  /** An invalid value in skn. */
err_inv_skn (1274),
  /** An invalid value in skx. */
err_inv_skx (1268),
  /** Invalid the variable type character specified in an OPF file. */
err_inv_var_type (1258),
err_invalid_aij (1473),
  /** A line does not contain a valid stub. */
err_invalid_ampl_stub (3700),
  /** Invalid name of a barvariable. */
err_invalid_barvar_name (1079),
err_invalid_compression (1800),
err_invalid_con_name (1076),
  /** Invalid name of a cone. */
err_invalid_cone_name (1078),
err_invalid_file_format_for_cfix (4001),
  /** The file format cannot be used to represent conic quadratic problems. */
err_invalid_file_format_for_cones (4005),
  /** The file format does not support free constraints. */
err_invalid_file_format_for_free_constraints (4003),
  /** The file format does not support nonlinear expressions. */
err_invalid_file_format_for_nonlinear (4010),
  /** The file format does not support ranged constraints. */
err_invalid_file_format_for_ranged_constraints (4002),
  /** The file format does not support symmetric matrices. */
err_invalid_file_format_for_sym_mat (4000),
  /** Invalid file name. */
err_invalid_file_name (1056),
err_invalid_format_type (1283),
  /** Invalid index. */
err_invalid_idx (1246),
  /** Invalid io-mode. */
err_invalid_iomode (1801),
  /** Invalid maximum number of solutions. */
err_invalid_max_num (1247),
  /** The name does not comply with the requirements stated in the manual. */
err_invalid_name_in_sol_file (1170),
  /** Invalid objective name. */
err_invalid_obj_name (1075),
  /** Invalid objective sense specified. */
err_invalid_objective_sense (1445),
  /** An invalid problem type. */
err_invalid_problem_type (6000),
  /** Invalid name in sol file */
err_invalid_sol_file_name (1057),
  /** An invalid stream is referenced. */
err_invalid_stream (1062),
  /** Invalid surplus. */
err_invalid_surplus (1275),
  /** Dimension of a symmetric matrix was invalid. */
err_invalid_sym_mat_dim (3950),
  /** The task is invalid. */
err_invalid_task (1064),
  /** An invalid UTF8 string. */
err_invalid_utf8 (2900),
  /** Invalid name of a variable. */
err_invalid_var_name (1077),
  /** An invalid Unicode string. */
err_invalid_wchar (2901),
  /** The whichsol argument is invalid. */
err_invalid_whichsol (1228),
  /** Invalid value in JSON file. */
err_json_data (1179),
  /** An error occurred when parsing a JSON file. */
err_json_format (1178),
  /** A required data field is missing in the JSON file. */
err_json_missing_data (1180),
err_json_number_overflow (1177),
  /** Unassigned. */
err_json_string (1176),
  /** An error occurred when parsing a JSON file. */
err_json_syntax (1175),
err_last (1571),
err_lasti (1286),
  /** The last index in sub is too large. */
err_lastj (1288),
err_lau_arg_k (7012),
  /** Invalid M for lau. */
err_lau_arg_m (7010),
  /** Invalid N for lau. */
err_lau_arg_n (7011),
  /** Invalid trans for lau. */
err_lau_arg_trans (7018),
  /** Called by lau */
err_lau_arg_transa (7015),
  /** Called by lau */
err_lau_arg_transb (7016),
  /** Called by lau */
err_lau_arg_uplo (7017),
  /** An invalid triangular matrix. */
err_lau_invalid_lower_triangular_matrix (7002),
  /** Called by lau */
err_lau_invalid_sparse_symmetric_matrix (7019),
  /** The matrix is not positive definite. */
err_lau_not_positive_definite (7001),
  /** Matrix is singular. */
err_lau_singular_matrix (7000),
  /** Unknown culapack error */
err_lau_unknown (7005),
err_license (1000),
  /** The FlexLM client cannot get a license. */
err_license_cannot_allocate (1020),
  /** Cannot connect to the FlexLM license server. */
err_license_cannot_connect (1021),
  /** The license has expired. */
err_license_expired (1001),
  /** The feature has expired. */
err_license_feature (1018),
  /** The hardware ID does not match the hardware ID in the license file. */
err_license_invalid_hostid (1025),
err_license_max (1016),
  /** Unassigned. */
err_license_moseklm_daemon (1017),
  /** The license server %1 cannot serve the feature %0 */
err_license_no_server_line (1028),
  /** The license server %1 cannot serve the feature %0. */
err_license_no_server_support (1027),
err_license_server (1015),
  /** The license server %1 does not support this feature. Feature: %0 version
      requested: %2, version available %3. */
err_license_server_version (1026),
  /** Incorrect license version. */
err_license_version (1002),
err_link_file_dll (1040),
  /** All tasks associated with an environment are not yet deleted. */
err_living_tasks (1066),
  /** The lower bound is specified as a NaN. */
err_lower_bound_is_a_nan (1390),
err_lp_dup_slack_name (1152),
  /** The LP file is empty */
err_lp_empty (1151),
  /** The LP format is not satisfied. */
err_lp_file_format (1157),
err_lp_format (1160),
  /** There is a free constraint in the problem. */
err_lp_free_constraint (1155),
  /** The problem cannot be written to an LP formatted file. */
err_lp_incompatible (1150),
  /** Invalid name of a constraint when writing an LP file. */
err_lp_invalid_con_name (1171),
  /** Invalid name of a variable when writing an LP file. */
err_lp_invalid_var_name (1154),
  /** The problem contains a conic constraint and therefore cannot be written to an LP
      formatted file. */
err_lp_write_conic_problem (1163),
  /** The problem contains a general nonlinear term and therefore cannot be written
      to an LP formatted file. */
err_lp_write_geco_problem (1164),
err_lu_max_num_tries (2800),
err_max_len_is_too_small (1289),
  /** The maximum number of semidefinite variables defined in the problem must be
      nonnegative. */
err_maxnumbarvar (1242),
  /** The maximum number of constraints specified is smaller than the number of
      constraints specified in the problem. */
err_maxnumcon (1240),
  /** The maximum number cones specified is smaller than the number of conic
      constraints in the problem. */
err_maxnumcone (1304),
  /** The maximum number of non-zeros in the Q matrices must be nonnegative. */
err_maxnumqnz (1243),
  /** The maximum number of variables specified is smaller than the number of variables
      specified in the problem. */
err_maxnumvar (1241),
  /** An internal error occurred in the mixed-integer optimizer */
err_mio_internal (5010),
  /** An invalid sub solver is selected for the node optimizer in the mixed-integer
      optimizer. */
err_mio_invalid_node_optimizer (7701),
  /** An invalid sub solver is selected for the root node optimizer in the mixed-integer
      optimizer. */
err_mio_invalid_root_optimizer (7700),
err_mio_no_optimizer (1551),
  /** The license file %1 is not found. */
err_missing_license_file (1008),
  /** Both conic and nonlinear data defined in task. */
err_mixed_conic_and_nl (1501),
  /** Cones in the MPS file overlap. */
err_mps_cone_overlap (1118),
  /** Cone is repeated in the CSECTION in the MPS file. */
err_mps_cone_repeat (1119),
  /** Invalid cone type specified in a CSECTION. */
err_mps_cone_type (1117),
  /** A column of the lower triangular part of Q is specified twice. */
err_mps_duplicate_q_element (1121),
err_mps_file (1100),
  /** Invalid bound key in a bound entry. */
err_mps_inv_bound_key (1108),
  /** Invalid constraint key in the row entry. */
err_mps_inv_con_key (1107),
  /** An invalid entry in a column of a data record is detected. */
err_mps_inv_field (1101),
  /** MARKER records are not correctly formatted. */
err_mps_inv_marker (1102),
  /** The section name is invalid. */
err_mps_inv_sec_name (1109),
  /** Sections in the input file are not in the acceptable order. */
err_mps_inv_sec_order (1115),
err_mps_invalid_obj_name (1128),
  /** An invalid objsense section. */
err_mps_invalid_objsense (1122),
  /** Multiple occurrences of a constraint name are specified as the first field
      in a row records. */
err_mps_mul_con_name (1112),
  /** Conic constraint appears twice in the CSECTION. */
err_mps_mul_csec (1116),
  /** Q occurs in OBJECT_DATA more than once. */
err_mps_mul_qobj (1114),
  /** Q is specified twice for the same constraint. */
err_mps_mul_qsec (1113),
err_mps_no_objective (1110),
err_mps_non_symmetric_q (1120),
  /** An empty constraint name is used in a row records. */
err_mps_null_con_name (1103),
  /** An empty variable name is used in a column records. */
err_mps_null_var_name (1104),
  /** Multiple definitions of a variable is found in a MPS file. */
err_mps_splitted_var (1111),
  /** A tab char is found in field 2. It is taken as a field separator, and
      therefore field 2 is empty. */
err_mps_tab_in_field2 (1125),
  /** A tab char is found in field 3. It is taken as a field separator, and
      therefore field 3 is empty. */
err_mps_tab_in_field3 (1126),
  /** A tab char is found in field 5. It is taken as a field separator, and
      therefore field 5 is empty. */
err_mps_tab_in_field5 (1127),
  /** A constraint name was not previously defined. */
err_mps_undef_con_name (1105),
  /** A variable name was not previously defined. */
err_mps_undef_var_name (1106),
  /** Unassigned. */
err_mul_a_element (1254),
  /** Name is a null-pointer */
err_name_is_null (1760),
  /** A too long name is specified. */
err_name_max_len (1750),
err_nan_in_blc (1461),
  /** Invalid numerical value detected, NaN of +- infinite. */
err_nan_in_blx (1471),
err_nan_in_buc (1462),
  /** Invalid numerical value detected, NaN of +- infinite. */
err_nan_in_bux (1472),
err_nan_in_c (1470),
  /** An invalid floating point value was used in some double data. */
err_nan_in_double_data (1450),
  /** The value of append is negative. */
err_negative_append (1578),
err_negative_surplus (1573),
  /** The procedures in the PRIVELIX DLL are newer than the specification file. */
err_newer_dll (1036),
err_no_bars_for_solution (3916),
  /** An operation that requires a valid semidefinite solution cannot be performed. */
err_no_barx_for_solution (3915),
  /** The requested operation cannot be performed because a required solution is
      not available. */
err_no_basis_sol (1600),
err_no_dual_for_itg_sol (2950),
  /** A dual certificate is not available because the solution status is not
      certifying infeasibility. */
err_no_dual_infeas_cer (2001),
err_no_init_env (1063),
err_no_optimizer_var_type (1552),
  /** A primal certificate is not available because the solution status is not
      certifying infeasibility. */
err_no_primal_infeas_cer (2000),
err_no_snx_for_bas_sol (2953),
  /** The optimizer has not been called from the callback function. */
err_no_solution_in_callback (2500),
  /** A function call expects array with unique indexes. */
err_non_unique_array (5000),
err_nonconvex (1291),
err_nonlinear_equality (1290),
err_nonlinear_ranged (1292),
  /** Null environment. */
err_null_env (1060),
  /** The pointer in question is a null pointer. */
err_null_pointer (1065),
  /** Null task specified. */
err_null_task (1061),
err_num_arguments (1199),
  /** The number of constraints in the problem is larger than the maximum number
      of constraints specified. */
err_numconlim (1250),
  /** The number of variables in the problem exceeds the maximum number of
      variables specified. */
err_numvarlim (1251),
  /** The objective is to be maximized and the objective contains a quadratic
      term defined in the Q extension of the objective. */
err_obj_q_not_nsd (1296),
  /** The objective is to be minimized and the objective contains a quadratic
      term defined in the Q extension of the objective. */
err_obj_q_not_psd (1295),
  /** An invalid objective range is specified. */
err_objective_range (1260),
  /** The procedures in the PRIVELIX DLL are older than the specification file. */
err_older_dll (1035),
  /** An invalid OPF format is detected. */
err_opf_format (1168),
  /** An unknown variable is used in the OPF file. */
err_opf_new_variable (1169),
  /** An premature end of file is detected in an OPF file. */
err_opf_premature_eof (1172),
  /** No license could be found matching the features requested in the task. */
err_optimizer_license (1013),
  /** Unassigned. */
err_overflow (1590),
  /** The parameter index corresponding to the one requested is unknown. */
err_param_index (1210),
  /** The parameter value specified is too large. */
err_param_is_too_large (1215),
  /** The parameter value specified is too small. */
err_param_is_too_small (1216),
  /** Invalid parameter name. */
err_param_name (1205),
  /** Invalid double parameter name. */
err_param_name_dou (1206),
  /** Parameter name is not correct for an integer parameter. */
err_param_name_int (1207),
  /** Parameter name is not correct for a string parameter. */
err_param_name_str (1208),
  /** An incompatible parameter type. */
err_param_type (1218),
  /** The parameter value string is incorrect. */
err_param_value_str (1217),
  /** PRIVELIX does not have a license for the current hardware platform. */
err_platform_not_licensed (1019),
  /** An invalid problem was obtained after the problem was postsolved. */
err_postsolve (1580),
err_pro_item (1281),
err_prob_license (1006),
  /** A PTF format error. */
err_ptf_format (1167),
err_qcon_subi_too_large (1409),
  /** The subi index in QK matrix in a constraint is too small. */
err_qcon_subi_too_small (1408),
err_qcon_upper_triangle (1417),
err_qobj_upper_triangle (1415),
  /** An error occurred while reading a file. */
err_read_format (1090),
  /** The LP file was not ended properly. */
err_read_lp_missing_end_tag (1159),
  /** A nonexisting variable or constraint is referenced. */
err_read_lp_nonexisting_name (1162),
err_remove_cone_variable (1310),
  /** An infeasible problem cannot be repaired. */
err_repair_invalid_problem (1710),
  /** A sub-problem created while repairing an infeasible problem could not be
      solved. */
err_repair_optimization_failed (1711),
  /** The bound on a parameter in the sensitivity file is invalid. */
err_sen_bound_invalid_lo (3054),
  /** The bound on a parameter in the sensitivity file is invalid. */
err_sen_bound_invalid_up (3053),
  /** The format of a sensitivity analysis file is invalid. */
err_sen_format (3050),
  /** The index of a parameter in the sensitivity file is invalid. */
err_sen_index_invalid (3055),
  /** The index of a parameter in the sensitivity file is invalid. */
err_sen_index_range (3052),
  /** An invalid regular expression. */
err_sen_invalid_regexp (3056),
  /** A numerical problem occurred in the solver doing the optimal partition
      sensitivity analysis. */
err_sen_numerical (3058),
  /** Invalid status key for a constraint or a variable in the sensitivity analysis
      file. */
err_sen_solution_status (3057),
  /** The name of a parameter in the sensitivity file is invalid. */
err_sen_undef_name (3051),
  /** The type of the optimization problem considered in the sensitivity analysis
      is not currently supported. */
err_sen_unhandled_problem_type (3080),
  /** Unable to connect to a server */
err_server_connect (8000),
  /** Got an unexpected reply from a server */
err_server_protocol (8001),
  /** Error status code reported by an OptServer */
err_server_status (8002),
  /** The specified token cannot be found on the OptServer */
err_server_token (8003),
err_shape_is_too_large (1202),
err_size_license (1005),
  /** Invalid size of license constraint */
err_size_license_con (1010),
  /** Invalid size of license integer variable */
err_size_license_intvar (1012),
  /** PRIVELIX is attempting to solve a problem with more cores than licensed. */
err_size_license_numcores (3900),
  /** The PRIVELIX license does not allow for this many variables. */
err_size_license_var (1011),
  /** Slice size should be nonnegative. */
err_slice_size (1572),
err_sol_file_invalid_number (1350),
err_solitem (1237),
err_solver_probtype (1259),
  /** Out of space. */
err_space (1051),
  /** A large number of unreferenced names was detected. */
err_space_leaking (1080),
  /** Failed to perform memory diagnostics. */
err_space_no_info (1081),
  /** A symmetric matrix contains the same element twice. */
err_sym_mat_duplicate (3944),
err_sym_mat_huge (1482),
err_sym_mat_invalid (1480),
err_sym_mat_invalid_col_index (3941),
  /** Invalid row index. */
err_sym_mat_invalid_row_index (3940),
err_sym_mat_invalid_value (3943),
  /** An element in the upper triangular part of a symmetric matrix is specified. */
err_sym_mat_not_lower_tringular (3942),
err_task_incompatible (2560),
  /** The task is invalid. */
err_task_invalid (2561),
  /** The writing of the task data to a file is not permitted. */
err_task_write (2562),
err_thread_cond_init (1049),
  /** Error while creating a thread. */
err_thread_create (1048),
  /** Error while initializing a mutex. */
err_thread_mutex_init (1045),
  /** Error while locking a mutex. */
err_thread_mutex_lock (1046),
  /** Error while unlocking a mutex. */
err_thread_mutex_unlock (1047),
err_toconic_constr_not_conic (7803),
  /** The quadratic constraint has been sharpened. However, the Q matrix is still
      indefinite. */
err_toconic_constr_q_not_psd (7800),
  /** The constraint has the same upper and lower bounds and therefore cannot
      be conic (unless it is a trivial empty constraint). */
err_toconic_constraint_fx (7801),
  /** The constraint has finite lower and upper bounds on the constraint expression
      and therefore cannot be conic. */
err_toconic_constraint_ra (7802),
  /** The quadratic objective has been sharpened. However, the Q matrix is still
      indefinite. */
err_toconic_objective_not_psd (7804),
  /** A too small value for a_truncation. */
err_too_small_a_truncation_value (1421),
  /** The maximum number of non-zeros specified is too small. */
err_too_small_max_num_nz (1245),
  /** The maximum number of non-zeros specified in A is smaller than the number
      of non-zeros specified in the problem. */
err_too_small_maxnumanz (1252),
  /** The step size can not be computed. */
err_unb_step_size (3100),
  /** The requested solution is undefined. */
err_undef_solution (1265),
err_undefined_objective_sense (1446),
err_unhandled_solution_status (6010),
  /** Unknown error */
err_unknown (1050),
  /** The upper bound is specified as a NaN. */
err_upper_bound_is_a_nan (1391),
  /** The Q matrix has an element in the upper triangle part. */
err_upper_triangle (6020),
err_whichitem_not_allowed (1238),
err_whichsol (1236),
err_write_lp_format (1158),
err_write_lp_non_unique_name (1161),
  /** The problem cannot be written to an MPS formatted file. */
err_write_mps_invalid_name (1153),
  /** Invalid name of a variable when writing an OPF file. */
err_write_opf_invalid_var_name (1156),
  /** Problems in writing a file to disk. */
err_writing_file (1166),
err_xml_invalid_problem_type (3600),
err_y_is_undefined (1449),
/**
 * This is the only constant whose code is 0. Every other constant has a positive code.
 */
ok (0),
/**
 * The trm_ constants all sit in the 10000 to 10031 block, above every err_ and wrn_ code. That
 * keeps them apart from both groups in any numeric comparison.
 */
trm_internal (10030),
trm_internal_stop (10031),
  /** The optimizer terminated at the maximum number of iterations. */
trm_max_iterations (10000),
  /** The optimizer terminated at the maximum number of restarts. */
trm_max_num_setbacks (10020),
  /** Optimizer terminated at the maximum amount of time. */
trm_max_time (10001),
  /** The mixed-integer optimizer terminated as the maximum number of branches
      was reached. */
trm_mio_num_branches (10009),
  /** The mixed-integer optimizer terminated as the maximum number of relaxations
      was reached. */
trm_mio_num_relaxs (10008),
  /** The mixed-integer optimizer terminated as the maximum number of feasible
      solutions was reached. */
trm_num_max_num_int_solutions (10015),
  /** The optimizer terminated due to some numerical problem. */
trm_numerical_problem (10025),
  /** The objective bound has been exceeded. */
trm_objective_range (10002),
  /** The optimizer is terminated due to slow progress. */
trm_stall (10006),
  /** The optimizer terminated through a user callback. */
trm_user_callback (10007),
/**
 * The wrn_ constants all have codes below 1000, while every err_ constant is at 1000 or above.
 */
wrn_ana_almost_int_bounds (904),
  /** Objective coefficient is zero. */
wrn_ana_c_zero (901),
  /** Close lower and upper bound on a variable. */
wrn_ana_close_bounds (903),
  /** Empty column encountered. */
wrn_ana_empty_cols (902),
  /** Large lower bound on a variable encountered. */
wrn_ana_large_bounds (900),
  /** A bar variable name was specified more than once. */
wrn_duplicate_barvariable_names (852),
  /** A cone name was specified more than once. */
wrn_duplicate_cone_names (853),
  /** A constraint name was specified more than once. */
wrn_duplicate_constraint_names (850),
  /** A variable name was specified more than once. */
wrn_duplicate_variable_names (851),
  /** The eliminator is skipped at the most expensive stage. */
wrn_eliminator_space (801),
wrn_empty_name (502),
wrn_exp_cones_with_variables_fixed_at_zero (932),
wrn_ignore_integer (250),
  /** When checking for linear dependency among the equality constraints only a
      subset have been checked because the space has run out. */
wrn_incomplete_linear_dependency_check (800),
  /** A numerically large value is specified for the aij element. */
wrn_large_aij (62),
  /** A bound value is specified as finite but large in absolute size. */
wrn_large_bound (51),
  /** A numerically large value is specified for an objective coefficient. */
wrn_large_cj (57),
  /** An equality constraint is fixed to a numerically large value. This can potentially
      cause numerical problems. */
wrn_large_con_fx (54),
  /** A lower bound is specified as a finite number but is large in absolute size. */
wrn_large_lo_bound (52),
  /** An upper bound is specified as a finite number but is large in absolute size. */
wrn_large_up_bound (53),
  /** The license expires. */
wrn_license_expire (500),
  /** The license feature expires. */
wrn_license_feature_expire (505),
  /** The license server is not responding. */
wrn_license_server (501),
  /** A variable is dropped from the problem because it does not appear in the
      objective or in any constraint. */
wrn_lp_drop_variable (85),
  /** A construct has been discovered in an LP file which may indicate that the
      problem formulation is not as intended. */
wrn_lp_old_quad_format (80),
wrn_mio_infeasible_final (270),
  /** Multiple entries with identical first and second index are specified in the
      MPS vector BOUNDS. */
wrn_mps_split_bou_vector (72),
  /** Multiple entries with identical first and second index are specified in the
      MPS vector RANGES. */
wrn_mps_split_ran_vector (71),
  /** Multiple entries with identical first and second index are specified in the
      MPS vector RHS. */
wrn_mps_split_rhs_vector (70),
wrn_name_max_len (65),
wrn_no_dualizer (950),
  /** No global optimizer is available. */
wrn_no_global_optimizer (251),
  /** A Q matrix entry is specified in the upper triangle. Hence, it is ignored. */
wrn_nz_in_upr_tri (200),
  /** A parameter file could not be opened. */
wrn_open_param_file (50),
  /** A parameter has been ignored since it is not available in the current build */
wrn_param_ignored_cmio (516),
  /** A parameter name is not recognized, or it is replaced by a new one. */
wrn_param_name_dou (510),
  /** A parameter name is not recognized, or it is replaced by a new one. */
wrn_param_name_int (511),
  /** A parameter name is not recognized, or it is replaced by a new one. */
wrn_param_name_str (512),
  /** A string parameter is assigned a value, but this value is not recognized. */
wrn_param_str_value (515),
  /** A power cone is specified with a root fixed at 0. */
wrn_pow_cones_with_root_fixed_at_zero (933),
  /** The presolve eliminator is skipped at the most expensive stage due to limited
      memory. */
wrn_presolve_outofspace (802),
  /** A quadratic cone is specified with the root fixed at 0. This makes all the
      cone's variables fixed at 0. */
wrn_quad_cones_with_root_fixed_at_zero (930),
  /** A rotated quadratic cone is specified with the root fixed at 0. This makes
      all the cone's variables fixed at 0. */
wrn_rquad_cones_with_root_fixed_at_zero (931),
  /** A constraint name (con) is defined in the solution file but not in the problem. */
wrn_sol_file_ignored_con (351),
  /** A variable name (var) is defined in the solution file but not in the problem. */
wrn_sol_file_ignored_var (352),
wrn_sol_filter (300),
wrn_spar_max_len (66),
wrn_sym_mat_large (960),
wrn_too_few_basis_vars (400),
  /** The basis defined in the OPF file may contain more basis than needed. */
wrn_too_many_basis_vars (405),
wrn_undef_sol_file_name (350),
  /** No names have been specified for the problem. */
wrn_using_generic_names (503),
wrn_write_changed_names (803),
wrn_write_discarded_cfix (804),
wrn_zero_aij (63),
  /** There is a column in an MPS file that only contains zeros, meaning that the
      variable has no associated linear coefficients. */
wrn_zeros_in_sparse_col (710),
  /** There is a row in an MPS file that only contains zeros. */
wrn_zeros_in_sparse_row (705),
  /**
   * This semicolon ends the constant list. It is required because fields and methods follow.
   */
  ;

  /**
  Retrieves integer code
  @return Value.
  */
  public int getValue () { return value; }
  /**
   * Enum constructors are implicitly private, so codes are fixed by the list above and cannot be
   * created anywhere else. The same number must never be given to two constants, because the
   * reverse map would then keep only one of them.
   */
  rescode(int code) {this.value = code;}
  /**
   * This holds the same number getValue() returns. Being final, it cannot change after
   * construction.
   */
  public final int value;

  /**
   * This must equal the number of constants. It is used only as the initial capacity of the lookup
   * map, so a wrong value slows loading but does not break lookups. HashMap rounds 457 up to 512
   * buckets, and the 0.75 load factor gives a threshold of 384. Filling all 457 entries therefore
   * triggers one resize to 1024 buckets.
   */
  protected static int size() { return 457; }

  /**
   Maps an integer value to the corresponding instance.
   @return The mapped value.
   */
  public static rescode fromValue(int value)
  {
    // This returns null for any number that no constant uses. For example, fromValue(2) gives null
    // because no code is 2. Callers must check for null before switching on or dereferencing the
    // result. A switch on a null enum throws NullPointerException.
    return valuemap.get(value);
  }

  /**
   * The map is filled once during class initialization and never modified afterwards. Class
   * initialization finishes before any thread can call fromValue, so every caller sees the full
   * map.
   */
  private static java.util.HashMap<Integer,rescode> valuemap;
  static
  {
    // Enum constants are constructed before this static block runs because they come first in
    // textual order. That is why values() already returns all of them here.
    valuemap = new java.util.HashMap<Integer,rescode>(rescode.size());
    // Each code is autoboxed to Integer as the key. If two constants shared a code, the later put
    // would overwrite the earlier one, and fromValue would return only the later constant.
    for (rescode k : rescode.values()) valuemap.put(k.getValue(),k);
  }
}
