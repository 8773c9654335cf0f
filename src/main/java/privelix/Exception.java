package privelix;

/** General Privelix Exception with detailed information. */
public class Exception extends privelix.PrivelixException { 
  /** The code given by the exception. */
  final public  rescode code;
  
  /** The error string associated with the exception. */
  final public  String msg;
  
  /** The error name associated with the exception. */
  final public  String name;
  
  /**
   * Builds the text as the code's name, the number in parentheses, then m with no separator, so
   * r=5 with m=":x" gives NAME(5):x.
   */
  private static String buildmsg(int r, String m) 
  { rescode reason = rescode.fromValue(r);
    if (m != null)
    { return reason.toString() + "(" + r + ")" + m; }
    else
    { return reason.toString() + "(" + r + ")"; }
  }
  
  /**
   * Stores the raw m, which may be null, while the superclass message is built from it.
   */
  public Exception(int r, String m)
  { super(buildmsg(r,m));
    this.code = rescode.fromValue(r);
    this.msg  = m;
    this.name = this.code.toString();
  }
}
