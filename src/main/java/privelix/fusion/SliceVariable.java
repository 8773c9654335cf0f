/*
 * A variable over a slice. It hands shape, sparsity and native indexes to BaseVariable and also
 * keeps its own references to those arrays.
 */
package privelix.fusion;

/** 
 *
 * Base class for variables represented by slices. 
 */ 

public class SliceVariable extends BaseVariable {
    
    private int[]  shape;
    private long[] sparsity;
    private long[]   nativeidxs;
    
    
    protected SliceVariable(Model m, 
                            int[]  shape,
                            long[] sparsity,
                            long[] nativeidxs)
    {
        super(m,shape,sparsity,nativeidxs);
        this.nativeidxs = nativeidxs;
        this.sparsity = sparsity;
        this.shape = shape;
    }
    

}
