/*
 * Holds one solution's primal and dual values for variables, constraints, cones and matrix
 * variables, together with the objectives and statuses. The arrays have capacities that can exceed
 * the live counts in the sol_num fields. resize grows or shrinks those counts, zeroes any newly
 * exposed entries and reallocates only when capacity runs out. The copy constructor duplicates the
 * arrays so that copies share no data. isPrimalAcceptable and isDualAcceptable test the stored
 * statuses against an accepted level.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class SolutionStruct
{
    public double[] xx;     // Primal activity/value (for variables)
    public double[] xc;     // Primal activity/value (for constraints)
    public double[] yx;     // Dual multiplier of variable bounds
    public double[] sux;    // Dual multiplier of variable upper bounds
    public double[] slx;    // Dual multiplier of vairable lower bounds
    public double[] snx;
    public double[] y;      // Multiplier (for constraints)
    public double[] slc;    // Dual multiplier of constraint lower bounds
    public double[] suc;    // Dual multiplier of constraint upper bounds
    public double[] barx;
    public double[] bars;
    
    /**
     * Live counts; arrays may be longer, and only the first count entries are meaningful.
     */
    public int sol_numvar;
    public int sol_numcon;
    public int sol_numcone;
    public int sol_numbarvar;
    
    public double pobj = 0.0;  // The primal objective of the solution
    public double dobj = 0.0;  // The dual objective of the solution
    public SolutionStatus pstatus = SolutionStatus.Unknown;    // The primal solution status
    public SolutionStatus dstatus = SolutionStatus.Unknown;    // The dual solution status
    public ProblemStatus probstatus = ProblemStatus.Unknown; // The problem status
    
    
    public SolutionStruct(int numvar, int numcon, int numcone, int numbarvar) {
        sol_numvar = numvar;
        sol_numcon = numcon;
        sol_numcone = numcone;
        sol_numbarvar = numbarvar;
        
        xx = null;
        xc = null;
        yx = null;
        sux = null;
        slx = null;
        snx = null;
        y = null;
        slc = null;
        suc = null;
        barx = null;
        bars = null;
        // Arrays of a group are allocated together at equal length; a count of zero or less leaves
        // them null.
        if (numvar > 0) {
            xx  = new double[numvar];
            yx  = new double[numvar];
            sux = new double[numvar];
            slx = new double[numvar];
        }
        if (numbarvar > 0) {
            barx = new double[numbarvar];
            bars = new double[numbarvar];
        }
        if (numcon > 0) {
            y   = new double[numcon];
            slc = new double[numcon];
            suc = new double[numcon];
            xc  = new double[numcon];
        }
        if (numcone > 0) {
            // Allocated with one entry per variable, and only when there is at least one cone.
            snx = new double[numvar];
        }
    }
    
    public SolutionStruct(SolutionStruct another) {
        sol_numcon    = another.sol_numcon; 
        sol_numvar    = another.sol_numvar;
        sol_numcone   = another.sol_numcone;
        sol_numbarvar = another.sol_numbarvar;
        pstatus       = another.pstatus;
        dstatus       = another.dstatus;
        probstatus    = another.probstatus;
        pobj          = another.pobj;
        dobj          = another.dobj;
        // Null arrays stay null; others are copied so edits to either struct do not affect the
        // other.
        xc            = (another.xc != null) ? Tools.arraycopy(another.xc) : null;
        xx            = (another.xx != null) ? Tools.arraycopy(another.xx) : null;
        yx            = (another.yx != null) ? Tools.arraycopy(another.yx) : null;
        slc           = (another.slc != null) ? Tools.arraycopy(another.slc) : null;
        suc           = (another.suc != null) ? Tools.arraycopy(another.suc) : null;
        y             = (another.y != null)  ? Tools.arraycopy(another.y)   : null;
        barx          = Tools.arraycopy(another.barx);
        bars          = Tools.arraycopy(another.bars);
        slx           = (another.slx != null) ? Tools.arraycopy(another.slx) : null;
        sux           = (another.sux != null) ?Tools.arraycopy(another.sux) : null;
        snx           = (another.snx != null) ?Tools.arraycopy(another.snx) : null;
    }
    
    public SolutionStruct clone() { return new SolutionStruct(this); }
    
    public void resize(int sol_numvar, int sol_numcon, int sol_numcone, int sol_numbarvar) {
        // A negative argument leaves that group untouched; the same holds for the other three
        // groups.
        if (sol_numbarvar >= 0) {
            // Shrinking only lowers the count and keeps the arrays and their contents.
            if (sol_numbarvar <= this.sol_numbarvar)
                this.sol_numbarvar = sol_numbarvar;
            else if (barx != null && sol_numbarvar <= barx.length) {
                // Capacity is enough: zero the entries between the old and new count so stale
                // values from an earlier shrink do not reappear.
                for (int i = this.sol_numbarvar; i < sol_numbarvar; ++i) {
                    barx[i] = bars[i] = 0.0;
                }
                this.sol_numbarvar = sol_numbarvar;
            } else {
                // Grows to the larger of twice the old count and the request plus 100, e.g. from
                // 10 to 50 gives 150, from 200 to 250 gives 400.
                int newsize = ((this.sol_numbarvar*2 > sol_numbarvar + 100) ? 
                        this.sol_numbarvar*2 : 
                            sol_numbarvar + 100);
                if (barx == null) barx = bars = new double[0];
                barx = CommonTools.resize(barx,newsize);
                bars = CommonTools.resize(bars,newsize);
                for (int i = this.sol_numbarvar; i < sol_numbarvar; ++i) {
                    barx[i] = bars[i] = 0.0;
                }
                this.sol_numbarvar = sol_numbarvar;
            }
        }
        if (sol_numvar >= 0) {
            if (sol_numvar <= this.sol_numvar)
                this.sol_numvar = sol_numvar;
            else if (xx != null && sol_numvar <= xx.length) {
                for (int i = this.sol_numvar; i < sol_numvar; ++i) {
                    slx[i] = sux[i] = xx[i] = yx[i] = 0.0;
                }
                this.sol_numvar = sol_numvar;
            } else {
                int newsize = ( this.sol_numvar*2 > sol_numvar + 100 ? 
                        this.sol_numvar*2 :
                            sol_numvar + 100 
                );
                // The four names briefly share one empty array, but each is copied into its own
                // new array below, so they end up separate.
                if (xx == null) slx = sux = xx = yx = new double[0];
                
                // Existing values are kept in the prefix of each new array.
                double[] slx_ = new double[newsize];
                Tools.arraycopy(slx,0,slx_,0,slx.length);
                slx = slx_;
                double[] sux_ = new double[newsize];
                Tools.arraycopy(sux,0,sux_,0,sux.length);
                sux = sux_;
                double[] xx_ = new double[newsize];
                Tools.arraycopy(xx,0,xx_,0,xx.length);
                xx = xx_;
                double[] yx_ = new double[newsize];
                Tools.arraycopy(yx,0,yx_,0,yx.length);
                yx = yx_;
                for (int i = this.sol_numvar; i < sol_numvar && i < sol_numvar; ++i) {
                    slx[i] = sux[i] = xx[i] = yx[i] = 0.0;
                }
                this.sol_numvar = sol_numvar;
            } 
        }
        if (sol_numcon >= 0) {
            if (sol_numcon <= this.sol_numcon)
                this.sol_numcon = sol_numcon;
            else if (xc != null && sol_numcon <= xc.length) {
                for (int i = this.sol_numcon; i < sol_numcon; ++i) {
                    slc[i] = suc[i] = xc[i] = y[i] = 0.0;
                }
                this.sol_numcon = sol_numcon;
            } else {
                int newsize = ( this.sol_numcon*2 > sol_numcon + 100 ? 
                        this.sol_numcon*2 :
                            sol_numcon + 100 
                );
                // Same pattern as the variable group, with xc standing for the length of slc, suc,
                // xc and y.
                if (xc == null) slc = suc = xc = y = new double[0];
                
                double[] slc_ = new double[newsize];
                Tools.arraycopy(slc,0,slc_,0,slc.length);
                slc = slc_;
                double[] suc_ = new double[newsize];
                Tools.arraycopy(suc,0,suc_,0,suc.length);
                suc = suc_;
                double[] xc_ = new double[newsize];
                Tools.arraycopy(xc,0,xc_,0,xc.length);
                xc = xc_;
                double[] y_ = new double[newsize];
                Tools.arraycopy(y,0,y_,0,y.length);
                y = y_;
                for (int i = this.sol_numcon; i < sol_numcon; ++i) {
                    slc[i] = suc[i] = xc[i] = y[i] = 0.0;
                }
                this.sol_numcon = sol_numcon;
            } 
        }
        if (sol_numcone >= 0) {
            if (sol_numcone <= this.sol_numcone)
                this.sol_numcone = sol_numcone;
            else if (snx != null && sol_numcone <= snx.length) {
                for (int i = this.sol_numcone; i < sol_numcone; ++i) {
                    snx[i] = 0.0;
                }
                this.sol_numcone = sol_numcone;
            } else {
                int newsize = ( this.sol_numcone*2 > sol_numcone + 100 ? 
                        this.sol_numcone*2 :
                            sol_numcone + 100 
                );
                // Unlike the other groups, snx alone tracks this count.
                double[] snx_ = new double[newsize];
                if (snx == null) snx = new double[0];
                Tools.arraycopy(snx,0,snx_,0,snx.length);
                snx = snx_;
                for (int i = this.sol_numcone; i < sol_numcone && i < sol_numcone; ++i) {
                    snx[i] = 0.0;
                }
                this.sol_numcone = sol_numcone;
            } 
        }
    }
    
    public boolean isDualAcceptable(AccSolutionStatus acceptedstatus) { 
        return isAcceptable(dstatus,acceptedstatus);
    }
    public boolean isPrimalAcceptable(AccSolutionStatus acceptedstatus) { 
        return isAcceptable(pstatus,acceptedstatus);
    }
    
    private boolean isAcceptable(SolutionStatus s, AccSolutionStatus acceptedstatus) {
        // Anything accepts every status without looking at s.
        if (acceptedstatus == AccSolutionStatus.Anything)
            return true;
        
        if (acceptedstatus == AccSolutionStatus.Optimal)
            return s == SolutionStatus.Optimal;
        
        // Feasible also accepts an optimal status; any accepted level not handled here yields
        // false.
        if (acceptedstatus == AccSolutionStatus.Feasible)
            return (s == SolutionStatus.Optimal 
            || s == SolutionStatus.Feasible);
        
        if (acceptedstatus == AccSolutionStatus.Certificate)
            return (s == SolutionStatus.Certificate);
        
        return false;
    }
}
