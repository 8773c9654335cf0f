/*
 * Maps each callback event name to a fixed int code and back again. The constants carry codes 0
 * through 92 in declaration order. The static block runs after the constants and the map field are
 * built; it copies every constant into valuemap, keyed by its code, and fromValue looks codes up
 * there.
 */
package privelix;

public enum callbackcode
{
  begin_bi(0),
  begin_conic(1),
  begin_dual_bi(2),
  begin_dual_sensitivity(3),
  begin_dual_setup_bi(4),
  begin_dual_simplex(5),
  begin_dual_simplex_bi(6),
  begin_full_convexity_check(7),
  begin_infeas_ana(8),
  begin_intpnt(9),
  begin_license_wait(10),
  begin_mio(11),
  begin_optimizer(12),
  begin_presolve(13),
  begin_primal_bi(14),
  begin_primal_repair(15),
  begin_primal_sensitivity(16),
  begin_primal_setup_bi(17),
  begin_primal_simplex(18),
  begin_primal_simplex_bi(19),
  begin_qcqo_reformulate(20),
  begin_read(21),
  begin_root_cutgen(22),
  begin_simplex(23),
  begin_simplex_bi(24),
  begin_to_conic(25),
  begin_write(26),
  conic(27),
  dual_simplex(28),
  end_bi(29),
  end_conic(30),
  end_dual_bi(31),
  end_dual_sensitivity(32),
  end_dual_setup_bi(33),
  end_dual_simplex(34),
  end_dual_simplex_bi(35),
  end_full_convexity_check(36),
  end_infeas_ana(37),
  end_intpnt(38),
  end_license_wait(39),
  end_mio(40),
  end_optimizer(41),
  end_presolve(42),
  end_primal_bi(43),
  end_primal_repair(44),
  end_primal_sensitivity(45),
  end_primal_setup_bi(46),
  end_primal_simplex(47),
  end_primal_simplex_bi(48),
  end_qcqo_reformulate(49),
  end_read(50),
  end_root_cutgen(51),
  end_simplex(52),
  end_simplex_bi(53),
  end_to_conic(54),
  end_write(55),
  im_bi(56),
  im_conic(57),
  im_dual_bi(58),
  im_dual_sensivity(59),
  im_dual_simplex(60),
  im_full_convexity_check(61),
  im_intpnt(62),
  im_license_wait(63),
  im_lu(64),
  im_mio(65),
  im_mio_dual_simplex(66),
  im_mio_intpnt(67),
  im_mio_primal_simplex(68),
  im_order(69),
  im_presolve(70),
  im_primal_bi(71),
  im_primal_sensivity(72),
  im_primal_simplex(73),
  im_qo_reformulate(74),
  im_read(75),
  im_root_cutgen(76),
  im_simplex(77),
  im_simplex_bi(78),
  intpnt(79),
  new_int_mio(80),
  primal_simplex(81),
  read_opf(82),
  read_opf_section(83),
  solving_remote(84),
  update_dual_bi(85),
  update_dual_simplex(86),
  update_dual_simplex_bi(87),
  update_presolve(88),
  update_primal_bi(89),
  update_primal_simplex(90),
  update_primal_simplex_bi(91),
  write_opf(92);

  /**
   * The map is sized by size() so all 93 entries fit without rehashing. This field must be
   * declared before the static block; otherwise the block would run while valuemap is still null.
   */
  private static java.util.HashMap<Integer,callbackcode> valuemap = new java.util.HashMap<Integer,callbackcode>(callbackcode.size());
  static
  {
    for (var item : values()) valuemap.put(item.value,item);
  }

  /**
   * A hard-coded count that matches the 93 constants; it only sets the map's initial capacity.
   */
  protected static int size() { return 93; }

  public final int value;
  public int getValue() { return value; }

  callbackcode(int v) { this.value = v; }

  /**
   * Returns null for any code without a constant, such as fromValue(93) or fromValue(-1), while
   * fromValue(92) gives write_opf.
   */
  public static callbackcode fromValue(int v) { return valuemap.get(v); }
}
