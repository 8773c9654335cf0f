package privelix;

/** Scalar operation code */
public enum scopr {
  /** Entropy */
ent (0),
  /** Exponent */
exp (1),
  /** Logarithm */
log (2),
  /** Power */
pow (3),
  /** Square root */
sqrt (4),
  /**
   * This semicolon ends the constant list ahead of the members.
   */
  ;

  /**
  Retrieves integer code
  @return Value.
  */
  public int getValue () { return value; }
  scopr(int code) {this.value = code;}
  public final int value;

  /**
   * This must match the five constants. It only sizes the lookup map.
   */
  protected static int size() { return 5; }

  /**
   Maps an integer value to the corresponding instance.
   @return The mapped value.
   */
  public static scopr fromValue(int value)
  {
    // This returns null for any value outside 0 to 4. Here the codes happen to equal the ordinals.
    return valuemap.get(value);
  }

  private static java.util.HashMap<Integer,scopr> valuemap;
  static
  {
    // The map is built once after all constants exist. It is never modified afterwards.
    valuemap = new java.util.HashMap<Integer,scopr>(scopr.size());
    for (scopr k : scopr.values()) valuemap.put(k.getValue(),k);
  }
}
