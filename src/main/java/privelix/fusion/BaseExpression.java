/*
 * Abstract base for shaped expressions whose subclasses write a flat sparse form onto three work
 * stacks, one each for int, long and double values. The no-argument eval runs the stack-based eval
 * on fresh stacks and rebuilds the result as a FlatExpr. storeexpr is the matching writer, so the
 * two must agree on the order in which each stack is filled. The pick, index and slice methods
 * wrap this expression in ExprPick or ExprSlice.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

//!!NAT:BaseExpression
public abstract class BaseExpression implements Expression {
    /**
     * Dimension sizes; getND, getDim and getSize all read from it.
     */
    private   int[]  shape;

    public BaseExpression(int[] shape) {
        this.shape = shape;
    }

    //    ---------------------------------------------------------------------
    //    Interface implementation
    //    ----------------------------------------------------------------------

    public abstract void eval(WorkStack trx, WorkStack x, WorkStack c);

    /**
     * Evaluates into fresh work stacks and pops the result in the reverse order storeexpr pushes
     * it: dimension count, shape, element count, nonzero count, sparsity flag, then the arrays.
     */
    public FlatExpr eval() {
        WorkStack trx  = new WorkStack();
        WorkStack x    = new WorkStack();
        WorkStack c    = new WorkStack();

        // Only trx is read afterwards; x and c are scratch stacks for the subclass.
        eval(trx,x,c);

        // Each of the int, long and double stacks is read last-in-first-out, so the int stack
        // gives dimension count, shape, element count, nonzero count and flag in that order.
        int    nd = trx.popi32();
        int []  _shape  = new int[nd];
        trx.popi32(nd,_shape,0);
        int nelem = trx.popi32();
        int nnz   = trx.popi32();
        boolean hassp = trx.popi32() != 0;

        long[]    subj  = new long[nnz];
        int []    ptr   = new int[nelem +1];
        double[]  bfix  = new double[nelem];
        double[]  cof   = new double[nnz];
        long[]    inst  = null;

        // The sparsity pattern is present when the flag below the counts says so
        if (hassp) {
            inst = new long[nelem];
            // On the long stack the pattern sits above subj, so it must come off first.
            trx.popi64(nelem,inst,0);
        }

        trx.popi32(nelem,ptr,1); // ptr[0] stays 0
        trx.popi64(nnz,subj,0);
        // On the double stack bfix was written after cof, so it is read first.
        trx.popf64(nelem,bfix,0);
        trx.popf64(nnz,cof,0);

        // Widens the element pointers to long for FlatExpr; for ptr {0,2,3} the result is
        // {0L,2L,3L}.
        long[] lptr = new long[nelem +1];
        for(int i = 0, len = nelem +1; i < len; ++i) lptr[i] = ptr[i];

        return new FlatExpr(bfix,lptr,subj,cof,_shape,inst);
    }

    //    ---------------------------------------------------------------------
    //    Generic operations
    //    ----------------------------------------------------------------------
    //!!DOC:pick(int[][])
    public Expression  pick(int[][]subs) {
        return new ExprPick(this,subs);
    }
    //!!DOC:pick(int[])
    public Expression  pick(int[]indexes) {
        // Each index becomes its own one-entry subscript, so {4,7} turns into {{4},{7}} and picks
        // two elements.
        int newshape[][] = new int[indexes.length][1];
        for(int i = 0, len = indexes.length; i < len; ++i)
            newshape[i][0] = indexes[i];
        return new ExprPick(this,newshape);
    }

    public Expression  index(int[] indexes) {
        // Unlike pick, all indexes form one subscript, so {4,7} turns into {{4,7}} and addresses
        // one element of a 2-D expression.
        int[][] newshape = new int[1][indexes.length];
        for(int i = 0, len = indexes.length; i < len; ++i)
            newshape[0][i] = indexes[i];
        return new ExprPick(this,newshape);
    }

    public Expression  index(int idx) {
        int[][] newshape = new int[1][1];
        newshape[0][0] = idx;
        return new ExprPick(this,newshape);
    }
    public Expression  slice(int[] first,int[] last)    {
        return new ExprSlice(this,first,last);
    }

    public Expression  slice(int first,int last)        {
        // The one-dimensional form of slice, wrapping both bounds in one-element arrays.
        return new ExprSlice(this, new int[] {first},new int[]{last});
    }

    public long     getSize() { return Set.size(shape); }
    public int      getND()   { return shape.length;}
    public int      getDim(int d) { return shape[d]; }
    public int[]    getShape() { return Tools.arraycopy(shape); }
    public String toString() { return "Expression()"; }


    /**
     * Element i's terms are subj and cof entries ptr[i] up to ptr[i+1], so ptr needs nelem+1
     * entries with the nonzero count last. With ptr {0,2,3} that gives nelem 2 and nnz 3. sp may
     * be null, and so may bfix, which writes zeros.
     */
    public static void storeexpr(WorkStack trx,int[]shape,int[] ptr, long sp[], long subj[],double cof[],double bfix[]) {
        int          nnz   = ptr[ptr.length -1];
        int          nelem = ptr.length -1;
        int          dim   = shape.length;

        // 1. Push pointers
        int   _ptr = trx.alloci32(nelem+1);
        Tools.arraycopy(ptr, 0, trx.i32, _ptr, nelem+1);

        // The flag lets the reader know whether a pattern block of nelem longs follows subj.
        trx.pushi32(sp != null ? 1 : 0);
        trx.pushi32(nnz);
        trx.pushi32(nelem);

        // 2. Expression shape
        int    _shape = trx.alloci32(dim);
        Tools.arraycopy(shape, 0, trx.i32, _shape, dim);
        trx.pushi32(dim);

        // 3. Push indexes
        int _subj = trx.alloci64(nnz);
        Tools.arraycopy(subj, 0, trx.i64, _subj, nnz);

        // 4. Push sparsity pattern
        if (sp != null) {
            int _sp = trx.alloci64(nelem);
            Tools.arraycopy(sp, 0, trx.i64, _sp, nelem);
        }

        // 5. Push coefficients
        int _cof = trx.allocf64(nnz);
        Tools.arraycopy(cof, 0, trx.f64, _cof, nnz);
        // Room for bfix is reserved whether or not bfix is given, so the reader can always pop
        // nelem doubles.
        int _bfix = trx.allocf64(nelem);

        // 6. Push constant terms
        if (bfix != null)
            Tools.arraycopy(bfix,0,trx.f64,_bfix,nelem);
        else
            for(int i = 0, len = nelem; i < len; ++i) trx.f64[_bfix + i ] = 0.0;
    }
}
