/*
 * Describes a positive semidefinite domain by its key, an optional shape, and the two dimensions
 * that carry the square matrices. The constructors that take a shape check the cone dimensions at
 * once. The key-only form leaves shape null and axisIsSet false until axis is called.
 */
package privelix.fusion;

public class PSDDomain 
{
    protected PSDKey key;
    protected int[]  shape;
    protected int    conedim1;
    protected int    conedim2;
    protected boolean axisIsSet;

    protected PSDDomain (PSDKey key,
			 int    shape[],
			 int    conedim1,
			 int    conedim2)
    {
	axisIsSet = true;
	this.shape    = shape;
	this.key      = key;
	this.conedim1 = conedim1;
	this.conedim2 = conedim2;
	
	// The two dimensions must be distinct, within the rank and of equal extent, e.g. dimensions 1
	// and 2 of shape {4,3,3}.
	if (shape.length <= conedim1 || shape.length <= conedim2 || conedim1 < 0 || conedim2 < 0 || conedim1 == conedim2 ||
	    shape[conedim1] != shape[conedim2])
	    throw new DimensionError ("Mismatching shape or cone dimensions");
    }

    protected PSDDomain (PSDKey key, int shape[])
    {
	// Defaults to the last two dimensions. A shape of rank below 2 yields a negative dimension and
	// is rejected.
	this (key,shape,shape.length-2,shape.length-1);
    }

    protected PSDDomain (PSDKey key) 
    {
	this.shape = null;
	this.key      = key;
	this.conedim1 = 0;
	this.conedim2 = 0;
	this.axisIsSet = false;	
    }

    /**
     * <p>Changes default conic axis to use in the PSD constraint.</p>
     *
     * @param conedim1 Dimension used with @c conedim2
     * @param conedim2 Dimension used with @c conedim1
     * @return Pointer to itself.
     */
    public PSDDomain axis (int conedim1,
			   int conedim2)
    {
	this.conedim1 = conedim1;
	this.conedim2 = conedim2;	
	this.axisIsSet = true;

	// Without a shape, only the signs and the distinctness of the two dimensions can be checked.
	if (shape == null &&
            (conedim1 < 0 || conedim2 < 0 || conedim1 == conedim2))
            throw new DimensionError ("Mismatching shape or cone dimensions");
        if (shape != null &&
            (shape.length <= conedim1 || shape.length <= conedim2 || conedim1 < 0 || conedim2 < 0 || conedim1 == conedim2 
             || shape[conedim1] != shape[conedim2]))
            throw new DimensionError ("Mismatching shape or cone dimensions");

	return this;
    }
}
