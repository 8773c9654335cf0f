/*
 * Describes the domain of a ranged item: lower and upper bound arrays, a shape, an optional
 * sparsity pattern and flags. The protected constructors fill these fields and hold on to the
 * caller's arrays. The public fluent methods (sparse, integral, withShape) change this same object
 * and return it, so calls can be chained. match_shape then checks a requested shape against the
 * stored one.
 */
package privelix.fusion;

/** Base class for range domains. */
public class  RangeDomain {
    
    /**
     * Set only by integral(); nothing else here clears it.
     */
    protected boolean cardinal_flag = false;
    
    /**
     * When true, match_shape accepts every shape.
     */
    protected boolean scalable;
    
    protected double[] ub;
    protected double[] lb;
    
    /**
     * Either null or a table of index rows, filled by the sparse overloads or by the constructor.
     */
    protected int[][] sparsity = null;
    
    /**
     * Set only by the no-argument sparse(); the constructors start it as false.
     */
    protected boolean empty;
    
    protected int[] shape;
    
    protected RangeDomain(boolean scalable,
                             double[] lb_,
                             double[] ub_,
                             int[] shape)
    {
        // Delegates with no sparsity and a flags value of 1.
        this(scalable,lb_,ub_, shape,null,1);
    }

    protected RangeDomain(boolean scalable,
                             double[] lb_,
                             double[] ub_,
                             int[]    shape_,
                             int[][]  sparsity_)
    {
        this(scalable,lb_,ub_, shape_,sparsity_,1);
    }


    protected RangeDomain(boolean scalable,
                             double[] lb_,
                             double[] ub_,
                             int[]    shape_,
                             int[][]  sparsity_,
                             int      flags) // Unused; callers pass 1.
    {
        this.shape = shape_;
        this.sparsity = null;
        this.scalable = scalable;
        this.ub = ub_;
        this.lb = lb_;
        this.sparsity = sparsity_;
        this.empty = false;
    }

    
    /**
     * Copies field by field; the bound, shape and sparsity arrays are shared with rd, not
     * duplicated.
     */
    protected RangeDomain(RangeDomain rd)
    {
        cardinal_flag = rd.cardinal_flag;
        sparsity      = rd.sparsity;
        scalable      = rd.scalable;
        shape         = rd.shape;
        ub            = rd.ub;
        lb            = rd.lb;
        empty         = rd.empty;
    }

    public SymmetricRangeDomain symmetric()
    {
        return new SymmetricRangeDomain(this);
    }

    public RangeDomain sparse(int[][] sparam) {
        // Row count comes from sparam.length and column count from the first row, so sparam needs
        // at least one row. Every later row must be at least as long as the first.
        sparsity = new int[sparam.length][sparam[0].length];
        for (int r = 0; r < sparam.length && r < sparam.length; ++r)
            for (int c = 0; c < sparam[0].length && c < sparam[0].length; ++c)
                sparsity[r][c] = sparam[r][c];
        return this;
    }
    
    public RangeDomain sparse(int[] sparam)
    {
        // Stores a one-dimensional index list as an n-by-1 table, e.g. {4,7} becomes {{4},{7}}.
        sparsity = new int[sparam.length][1];
        for (int i = 0, e = sparam.length; i < e; ++i)
            sparsity[i][0] = sparam[i]; 
        return this;
    }
    
    public RangeDomain sparse()
    {
        empty = true;
        sparsity = null;
        return this;
    }
    
    public RangeDomain integral() 
    {
        cardinal_flag = true;
        return this;
    }

    public RangeDomain withShape(int d1,int d2,int d3) {
        // Replaces any earlier shape; the same holds for every withShape overload.
        shape = new int[] { d1,d2,d3 }; return this;
    }
    
    public RangeDomain withShape(int d1,int d2) {
        shape = new int[] { d1,d2 }; return this;
    }

    public RangeDomain withShape(int d1) {
        shape = new int[] { d1 }; return this;
    }

    public RangeDomain withShape(int[] shape_) { shape = shape_; return this; }
    

    protected boolean match_shape(int[] shape_) {
        // Scalable domains skip the comparison entirely.
        if (scalable)
            return true;
        
        if (shape.length != shape_.length)
            return false;

        // Needs equal rank and equal extents in order, e.g. {2,3} matches {2,3} but not {3,2}.
        for (int i = 0; i < shape.length; ++i)
            if (shape[i] != shape_[i])
                return false;

        return true;
    }

}
