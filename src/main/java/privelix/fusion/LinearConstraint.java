package privelix.fusion;

/** 
 <p> A constraint representing a relation between linear  expressions  and constants.  This provides a domain for a constraint on the form:
  
 \[ Ax+b \in D, \]
  
 where \(A\) is a matrix; \(x\) is the vector of expression variables; \(b\) is a vector; and \(D\) is a domain describing the a relation between the expression and the constant.
*/
public class LinearConstraint extends ModelConstraint {
  private String name;
  private int conid;

  /**
   * Keeps the same conid and name as c; super(c,m) rebinds the copy to model m.
   */
  protected LinearConstraint(LinearConstraint c,Model m) {
    super(c,m);
 
    conid   = c.conid;
    name    = c.name;
  }
 
  /**
   * <p> Returns a representation of the LinearConstraint as a string. 
   * @return String representation of the LinearConstraint.
   */
  @Override
  public String toString() {
    privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();
    
    sb.a("LinearConstraint('").a(name).a("')");
    
    return sb.toString();
  }
   
  /** 
   * <p> Describes the domain of a single flattened element; linear constraints append nothing. 
   * @param idx Flat element index
   * @param sb String buffer to append the string representation to
   */
  protected void domainToString(long idx,privelix.fusion.Utils.StringBuffer sb) {}
    
  /**
   * The name is kept here only for toString; an empty or null name is stored as given.
   */
  protected LinearConstraint(Model m,String _name,int _conid,int[] _shape,int[] nativeidxs) {
    super(m,_name,_shape,nativeidxs);
    conid        = _conid;
    name         = _name;
  }

  @Override
  protected ModelConstraint clone(Model m) { return new LinearConstraint(this,m);  }
}
