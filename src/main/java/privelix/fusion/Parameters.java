/*
 * Sets solver parameters by name. A camel-case name is compared against each iparam constant, then
 * each dparam constant, and the value goes to the model's task. An int given for a name that
 * matches only a dparam is widened to double. A string is parsed as a number or, for an integer
 * parameter, looked up as a public int field of privelix.Val.
 */
package privelix.fusion;

import privelix.dparam;
import privelix.iparam;

/**
 * Solver parameters by the camel case of their iparam or dparam name, as SolverInfo names the
 * information items: intpnt_max_iterations is "intpntMaxIterations".
 */
class Parameters {
  /**
   * The first part is kept as it is; each later part gets its first character uppercased, so
   * "a_b_c" gives "aBc".
   */
  private static String camel(String name) {
    StringBuilder sb = new StringBuilder();
    for (String part : name.split("_"))
      sb.append(sb.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
    return sb.toString();
  }

  private static iparam ipar(String name) {
    // A linear scan over all constants; the first match is returned.
    for (iparam p : iparam.values()) if (camel(p.name()).equals(name)) return p;
    return null;
  }

  private static dparam dpar(String name) {
    for (dparam p : dparam.values()) if (camel(p.name()).equals(name)) return p;
    return null;
  }

  private static privelix.Exception unknown(String name) {
    return new privelix.Exception(privelix.rescode.err_in_argument.value, ": unknown parameter '" + name + "'");
  }

  static void setParameter(Model m, String name, int value) {
    iparam ip = ipar(name);
    // A name that is not an iparam is tried as a dparam, which throws when the name is unknown
    // there too.
    if (ip != null) m.task_putintparam(ip, value);
    else setParameter(m, name, (double) value);
  }

  static void setParameter(Model m, String name, double value) {
    dparam dp = dpar(name);
    if (dp == null) throw unknown(name);
    m.task_putdouparam(dp, value);
  }

  /** A number, or for an integer parameter a symbolic value of privelix.Val: "on", "conic", ... */
  static void setParameter(Model m, String name, String value) {
    iparam ip = ipar(name);
    // Checks the name first, so an unknown name is reported before its value is parsed.
    if (ip == null && dpar(name) == null) throw unknown(name);
    try {
      if (ip != null) setParameter(m, name, Integer.parseInt(value.trim()));
      else setParameter(m, name, Double.parseDouble(value.trim()));
      return;
    }
    catch (NumberFormatException e) {
      // A value that is not a number is an error for a double parameter; for an integer parameter,
      // control goes on to the symbolic lookup.
      if (ip == null) throw new privelix.Exception(privelix.rescode.err_in_argument.value, ": invalid value '" + value + "'");
    }
    // Tries the value as a field name, then the iparam name, "_" and the value. For "on", that is
    // "on" and then the name with "_on" added. A missing field just moves on to the next
    // candidate.
    for (String field : new String[] { value, ip.name() + "_" + value }) {
      try {
        m.task_putintparam(ip, privelix.Val.class.getField(field).getInt(null));
        return;
      }
      catch (ReflectiveOperationException e) {}
    }
    throw new privelix.Exception(privelix.rescode.err_in_argument.value, ": invalid value '" + value + "'");
  }
}
