/*
 * Sums an expression over one of its dimensions, giving an expression whose shape drops that
 * dimension. eval evaluates the child onto the in stack, reads the child's header there, and
 * writes the reduced expression onto out, using tmp for scratch that is cleared at the end. Each
 * output element collects the terms and constant parts of every input element that shares all
 * coordinates except the summed one. Terms are concatenated rather than merged, so the total term
 * count stays nnz. Sparse inputs are radix-sorted to bring such elements together, while dense
 * inputs are walked with strided offsets.
 */
package privelix.fusion;

/**
 * Partial reduction along a dimension 
 */
public class ExprSumReduce extends BaseExpression
{    
    private Expression       expr;
    /**
     * Zero-based index of the summed dimension in row-major order; it must be below the child's
     * rank.
     */
    private int dim;                        

    /**
     * The shape passed to super is the child's shape with entry dim_ removed.
     */
    public ExprSumReduce(int dim_, Expression expr_)
    {
        super(computeShape(dim_,expr_.getShape()));
        expr = expr_;
        dim = dim_;

        // A child of rank r only accepts dim_ in 0..r-1.
        if (expr_.getShape().length <= dim_)
            throw new DimensionError("Invalid summing dimension");

    }

    @Override
    public void eval(WorkStack out, WorkStack in, WorkStack tmp)
    {
        // The stacks are swapped so the child writes its result to in and may use out as its own
        // input. After pop_expr, the fields of in read below describe that result.
        expr.eval(in,out,tmp); in.pop_expr();

        final int    nd   = in.nd;
        final int    shape_base = in.shape_base;
        final int    nelem= in.nelem;
        final int    nnz  = in.nnz;
        final boolean hassp  = in.hassp;
        final int ptr_base = in.ptr_base;
        final int    sp_base    = in.sp_base;
        final int    nidxs_base = in.nidxs_base;
        final int    bfix_base  = in.bfix_base;
        final int    cof_base   = in.cof_base;
        final int [] ints       = in.i32;
        final long []lints      = in.i64;
        final double[]dbls      = in.f64;

        // only needed if we have a sparse matrix
        int countidx = 99999; // counting index 
        int perm      = 99999; // permutation
        int permtmp   = 99999; // temporary   


        if (hassp)
        {
            // allocate scratch space for the counting sort

            int mindim = 0;
            // mindim ends up as the largest extent of any dimension, so countidx has room for
            // dimlen+1 counters whichever dimension a sort pass uses.
            for(int i = 0; i < nd; i++)
                if (mindim < ints[shape_base + i])
                    mindim = ints[shape_base + i];

            countidx = tmp.alloci32(mindim + 1);
            // perm and permtmp are the two buffers that the radix passes alternate between.
            perm     = tmp.alloci32(nelem);
            permtmp  = tmp.alloci32(nelem);
        }


        // Read after the tmp allocations so that the offsets above index into this array.
        final int [] tmpints = tmp.i32; 


        if (hassp) 
        {
            // decode the dimensions and figure out permutation order
            {
                // Start from the identity order of the input elements.
                for(int i = 0; i < nelem; i++)
                    tmpints[perm+i] = i;

                int a = perm;
                int b = permtmp;


                if (dim < nd-1)
                {
                    // when dim == nd-1 there is no need to sort since the remaining dimensions are already in order
                    long [] dimfactor = new long[nd];
                    // Row-major strides: for shape (2,3,4), dimfactor is (12,4,1), so a linear
                    // index L has coordinate (L / dimfactor[j]) % shape[j] in dimension j.
                    dimfactor[nd-1] = 1;
                    for(int i = 1; i < nd; i++)
                        dimfactor[nd-i-1] = dimfactor[nd-i] * ints[shape_base+nd-i];

                    // permute all entries except for "dim"
                    int [] permutation = new int[nd-1];
                    // Lists the kept dimensions from last to first, so the least significant key
                    // is sorted first; for nd=3 and dim=1 this gives (2,0).
                    for(int i = 0; i < dim; i++)
                        permutation[nd-i-2] = i;
                    for(int i = dim+1; i < nd; i++)
                        permutation[nd-i-1] = i;

                    // LSD radix sort: each stable counting pass orders by one kept dimension, and
                    // later passes use more significant ones. The final order is therefore
                    // lexicographic over all kept coordinates, with dim ignored.
                    for(int i = 0; i < nd-1; i++)
                    {
                        // sort by permutation[i]
                        // the 'dimfactor' of this dimension is dimfactor[permutation[i]]
                        final int j = permutation[i];
                        final int dimlen = ints[shape_base+j];
                        // count sort step 1

                        for(int d = 0; d < dimlen+1; d++)
                            tmpints[countidx+d] = 0;

                        // Counts each coordinate value at offset value+1, so the prefix sum below
                        // leaves the first output slot for value v at countidx+v.
                        for(int d = 0; d < nelem; d++)
                            tmpints[(int)(countidx + 1 + (lints[sp_base+d] / dimfactor[j]) % dimlen)] += 1;

                        for(int d = 0; d < dimlen; d++)
                            tmpints[countidx + 1 + d  ] += tmpints[countidx + d]; 

                        // count sort step 2
                        for(int d = 0; d < nelem; d++)
                        {
                            // Scattering from a into b in a's current order keeps the pass stable.
                            final int k = tmpints[a+d];
                            final long idx = (lints[sp_base+k] / dimfactor[j]) % dimlen;
                            tmpints[b + tmpints[(int)(countidx + idx)]] = k;
                            tmpints[(int)(countidx + idx)] += 1;
                        }

                        // Swap so that a always holds the latest pass result.
                        final int c = a;
                        a = b;
                        b = c;
                    }
                }

                // now 'a' is the correct permutation

                /* 'a' is permutation */
                {
                    //  collapse terms by scanning and updating idx tail

                    int blocks = 1;
                    // For shape (2,3,4) and dim=1: blocks=2, dsumsize=3, postfix_dim=4 and
                    // blockstride=12.
                    for(int i = 0; i < dim; i++) blocks *= ints[shape_base + i];

                    int dsumsize = ints[shape_base + dim]; 

                    int postfix_dim = 1;
                    for(int i = dim+1; i < nd; i++) postfix_dim *= ints[shape_base + i]; 

                    int blockstride = postfix_dim * dsumsize;

                    int blockskip   = postfix_dim;
                    int linestride  = 1;

                    int count = 0;
                    {
                        long tl = -1, to = -1;
                        for(int i = 0; i < nelem; i++)
                        {
                            int k = tmpints[a+i];
                            // The pair (ll, lt) identifies the output element; L=17 gives ll=1 and
                            // lt=1. Because the sort placed equal pairs next to each other,
                            // counting changes gives the number of distinct output elements.
                            long ll = (lints[sp_base+k] / blockstride)  % blocks;
                            long lt = lints[sp_base+k] % postfix_dim;

                            if (to != ll || tl != lt)
                            {
                                // new index
                                tl = lt; to = ll;
                                ++count;
                            }
                        }
                    }


                    final int n = nd - 1;
                    // The output stays sparse only when some of the blocks*postfix_dim output
                    // elements have no input. Otherwise it is dense, and the computed indices go
                    // to a scratch i64 area that is popped afterwards.
                    final boolean inplace = count < blocks * postfix_dim;

                    out.alloc_expr(n, count, nnz,inplace);

                    // copy shape and build output expression

                    final int rptr_base = out.ptr_base;
                    final int    rnidxs_base = out.nidxs_base;
                    final int    rsp_base  = inplace ? out.sp_base : out.alloci64(count);
                    final int    rcof_base   = out.cof_base;
                    final int    rbfix_base  = out.bfix_base;
                    final int    rshape_base = out.shape_base;
                    final int []  rints       = out.i32;
                    final long []   rlints      = out.i64;
                    final double[]  rdbls      = out.f64;

                    for(int i = 0; i < dim;  i++)   rints[rshape_base + i    ] = ints[shape_base + i];
                    for(int i = dim+1; i < nd; i++) rints[rshape_base + i - 1] = ints[shape_base + i];


                    {
                        int ptr = 0;

                        rints[rptr_base] = ptr;

                        int row = 0;
                        int i = 0;


                        /* for each block */
   
                        while (i < nelem)
                        {
                            /* build addr */

                            final int ibase = i;
                            // Start a run at i and extend it over all following entries that have
                            // the same (block, tail) pair.
                            long tl = (lints[sp_base+tmpints[a+i+0]] / blockstride)  % blocks;
                            long lt = lints[sp_base+tmpints[a+i+0]] % postfix_dim;
                            i += 1;


                            for (; i <nelem && tl == (lints[sp_base+tmpints[a+i+0]] / blockstride) % blocks && lt ==lints[sp_base+tmpints[a+i+0]] % postfix_dim ; i += 1);



                            // ibase <= k < i


                            double bfix_sum = 0;

                            /* for each column entry */
                            for(int k = ibase; k < i; k++)
                            {
                                // Copies this element's terms and adds its constant. ptr is the
                                // running term count, which becomes this output row's end pointer.
                                final int _k = tmpints[a+k];
                                final int  _nnz = ints[ptr_base + _k + 1] - ints[ptr_base + _k + 0];

                                System.arraycopy(lints,nidxs_base  + ints[ptr_base + _k],rlints,rnidxs_base + ptr, _nnz);
                                System.arraycopy( dbls, cof_base   + ints[ptr_base + _k],rdbls,rcof_base   + ptr, _nnz);
                                ptr += _nnz;

                                bfix_sum += dbls[bfix_base + _k];
                            }


                            // Output linear index in the reduced shape: ll=1 and lt=1 with
                            // postfix_dim 4 give 5, which is coordinate (1,1) of shape (2,4).
                            rlints[rsp_base + (row++)]                                               = tl * postfix_dim + lt;
                            rints[rptr_base + row]                                  = ptr;

                            rdbls[ rbfix_base + row - 1]                             = bfix_sum;                            
                        }
                    }

                    // In the dense case the indices were only scratch, so their space is released.
                    if (!inplace) out.popi64(count);
                }
            }
        }
        else
        {
            /* sparse == false, we loop and sum up*/
            int blocks = 1;
            // Every input element is present in row-major order, so the inputs of each output are
            // found by stride instead of by sorting.
            for(int i = 0; i < dim; i++) blocks *= ints[shape_base + i];

            int dsumsize = ints[shape_base + dim]; 

            int postfix_dim = 1;
            for(int i = dim+1; i < nd; i++) postfix_dim *= ints[shape_base + i]; 

            int blockstride = postfix_dim * dsumsize;

            int blockskip   = postfix_dim;
            int linestride  = 1;

            // Allocates the pointer, term-index, coefficient and constant arrays, then pushes
            // header values and the shape. The element count is blocks*postfix_dim, and the term
            // count stays nnz.
            int rptr  = out.alloci32(blocks*postfix_dim+1);
            int rsubk = out.alloci64(nnz);
            int rcof  = out.allocf64(nnz);
            int rbfix = out.allocf64(blocks*postfix_dim);

            out.pushi32(0);
            out.pushi32(nnz); // rnnz
            out.pushi32(blocks*postfix_dim); // rnelem
            int rshp = out.alloci32(nd-1);
            out.pushi32(nd-1); // rnd
            final int []  rints       = out.i32;
            final long []   rlints      = out.i64;
            final double[]  rdbls      = out.f64;

            for(int i = 0; i < dim;  i++)   rints[rshp + i] = ints[shape_base + i];
            for(int i = dim+1; i < nd; i++) rints[rshp + i - 1] = ints[shape_base + i];

            int nnze = 0;
            int kr = 0;


            rints[rptr] = 0;

            for(int b = 0; b < blocks; b++)
                for(int p = 0; p < postfix_dim; p++)
                {
                    double bfix = 0.0;


                    for(int i = 0; i < dsumsize; i++)
                    {
                        // Input element at coordinates (b, i, p); for shape (2,3,4), b=1 and p=2
                        // visit k=14, 18 and 22.
                        int k = b * blockstride + i * blockskip + p;

                        int _nnz = ints[ptr_base + k + 1] - ints[ptr_base + k];
                        System.arraycopy(lints,nidxs_base + ints[ptr_base + k + 0],rlints,rsubk + nnze,_nnz);
                        System.arraycopy(dbls, cof_base + ints[ptr_base + k + 0],rdbls,rcof + nnze,_nnz);


                        nnze  += _nnz;
                        bfix  += dbls[bfix_base + k];
                    }


                    // nnze is cumulative, so each row's terms run from the previous pointer up to
                    // this one.
                    rints[rptr + kr +1] = nnze;
                    rdbls[ rbfix + kr] = bfix;
                    kr++;
                }
        }

        // Releases the tmp scratch allocated during this call before returning.
        tmp.clear();    
    }

    /**
     * Copies oshape without entry dim; for example, (2,3,4) with dim 1 gives (2,4).
     */
    private static int [] computeShape(int dim, int[] oshape)
    {
        int [] shape = new int[oshape.length-1];
        for(int i = 0; i < dim; i++) shape[i]     = oshape[i];
        for(int i = dim+1; i < oshape.length; i++) shape[i-1] = oshape[i]; 

        return shape;
    }

    @Override
    public String toString()                                     
    {
        return "ExprSumReduce()";
    }

};
