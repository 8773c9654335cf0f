/*
 * Builds the linear combination m1*e1 + m2*e2 of two expressions of equal shape. The constructor
 * checks that the shapes match. eval has both operands evaluate onto the work stack, pops them (e2
 * first, since it was pushed last) and writes one combined expression onto the result stack. There
 * are three cases: both operands dense (combined element by element), both sparse (merged by
 * sparsity index), or one of each (the sparse operand is scattered into the dense layout).
 */
package privelix.fusion;

public class ExprAdd extends BaseExpression
{
  /**
   * Scale factors for e1 and e2. Each is applied to the operand's term coefficients and to its
   * constant (bfix) values.
   */
  private double m1,m2;
  private Expression e1;
  private Expression e2;
      
  public ExprAdd(Expression e1, Expression e2, double m1, double m2)
  {
    // The result shape is taken from e1, which is only valid because the check below rejects any
    // e2 whose dimension count or extents differ.
    super(e1.getShape());
    this.e1 = e1;
    this.e2 = e2;
    this.m1 = m1;
    this.m2 = m2;
            
    /* check the shape */
    if (e1.getND() != e2.getND())
      throw new DimensionError("Mismatching operand shapes");
    else
      for(int d = 0, nd = e1.getND(); d < nd; ++d)
        if (e1.getDim(d) != e2.getDim(d))
          throw new DimensionError("Mismatching operand shapes");
  }
      
  /**
   * pr receives the result and ws is scratch. The operands are evaluated with ws as their result
   * stack, so after both calls ws holds e1 beneath e2.
   */
  public void eval(WorkStack pr, WorkStack ws, WorkStack ibuf)
  {
    e1.eval(ws,pr,ibuf);
    e2.eval(ws,pr,ibuf);
      
    // Each pop exposes the popped expression through ws's fields, so e2's bases must be copied
    // into locals before the second pop overwrites them with e1's.
    ws.pop_expr();
    final int
      _e2_nd         = ws.nd,
      _e2_shape_base = ws.shape_base,
      _e2_nelem      = ws.nelem,
      _e2_nnz        = ws.nnz;
    final boolean
      _e2_hassp      = ws.hassp;
    final int
      _e2_ptr_base   = ws.ptr_base,
      _e2_sp_base    = ws.sp_base,
      _e2_nidxs_base = ws.nidxs_base,
      _e2_bfix_base  = ws.bfix_base,
      _e2_cof_base   = ws.cof_base;
    ws.pop_expr();
    final int
      _e1_nd         = ws.nd,
      _e1_shape_base = ws.shape_base,
      _e1_nelem      = ws.nelem,
      _e1_nnz        = ws.nnz;
    final boolean
      _e1_hassp      = ws.hassp;
    final int
      _e1_ptr_base   = ws.ptr_base,
      _e1_sp_base    = ws.sp_base,
      _e1_nidxs_base = ws.nidxs_base,
      _e1_bfix_base  = ws.bfix_base,
      _e1_cof_base   = ws.cof_base;
    // Both operands live in these same backing arrays of ws, addressed through their separate base
    // offsets.
    final int     [] i32 = ws.i32;
    final long    [] i64 = ws.i64;
    final double  [] f64 = ws.f64;
      
    /* check the shape */
    if (_e1_nd != _e2_nd)
      throw new DimensionError("Mismatching operand shapes");
    else
      for(int d = 0, nd = _e1_nd; d < nd; ++d)
        if (i32[_e1_shape_base+d] != i32[_e2_shape_base+d])
          throw new DimensionError("Mismatching operand shapes");

    // Both dense: element i of the result gets all of e1's terms for i, then all of e2's terms.
    // Terms on the same variable index are kept as separate entries, so nnz is simply the sum of
    // both operands' nnz.
    if (!_e1_hassp && !_e2_hassp)
    {
      final int nelem  = _e1_nelem;
      final int nnz    = _e1_nnz+_e2_nnz;
      final int nd     = _e1_nd;
      pr.alloc_expr(nd,nelem,nnz,false);
      final int
        shape_base = pr.shape_base, 
        ptr_base   = pr.ptr_base,   
        sp_base    = pr.sp_base,    
        nidxs_base = pr.nidxs_base, 
        bfix_base  = pr.bfix_base,  
        cof_base   = pr.cof_base;
      final int    [] out_i32  = pr.i32;
      final long   [] out_i64  = pr.i64;
      final double [] out_f64  = pr.f64;
      
      /* copy shape */
      for(int d = 0; d < nd; ++d)
        out_i32[shape_base+d] = i32[_e1_shape_base+d];
      
      /* build the linear indexes */
      int j = 0;
      out_i32[ptr_base] = 0;
      // Example: if e1 element i has 2 terms and e2 element i has 1, j advances by 3 and ptr[i+1]
      // = ptr[i] + 3.
      for(int i = 0; i < nelem; ++i)
      {
        /* add e1 */
        {
          int ptre1 = i32[_e1_ptr_base+i], ptre2 = i32[_e1_ptr_base+i+1];
          
          for(int p = ptre1; p < ptre2; ++p,++j)
          {
            out_i64[nidxs_base+j] = i64[_e1_nidxs_base+p];
            out_f64[cof_base  +j] = f64[_e1_cof_base  +p]*m1;
          }
        }
        
        /* add e2 */
        {
          int ptre1 = i32[_e2_ptr_base+i], ptre2 = i32[_e2_ptr_base+i+1];
          
          for(int p = ptre1; p < ptre2; ++p,++j)
          {
            out_i64[nidxs_base+j] = i64[_e2_nidxs_base+p];
            out_f64[cof_base  +j] = f64[_e2_cof_base  +p]*m2;
          }
        }
        
        out_i32[ptr_base+i+1] = j;
        // The constant is combined the same way as the coefficients: m1*b1 + m2*b2.
        out_f64[bfix_base+i]  = f64[_e1_bfix_base+i]*m1 + f64[_e2_bfix_base+i]*m2;
      }
    }
    else if (_e1_hassp && _e2_hassp)
    {
      /* sparse both arguments */
      /*-----------------------*/
      
      /*
        Determine number of elements
      */
      final int nnz = _e1_nnz+_e2_nnz;
      // Counts the union of the two sparsity index lists by a merge walk, which relies on each sp
      // list being in increasing order. Example: e1 sp {1,4} and e2 sp {4,7} give 1, then the
      // shared 4, then 7 left over, so nelem = 3.
      int       nelem = 0;
      long shpprod = 1l;
      {
        final int nd   = _e1_nd;
        for(int d = 0; d < nd; ++d)
          shpprod *= i32[_e1_shape_base+d];
        
        int i = 0, j = 0;
        
        while (i < _e1_nelem && j < _e2_nelem)
        {
          if   (i64[_e1_sp_base+i] < i64[_e2_sp_base+j])       { ++nelem; ++i; }
          else if (i64[_e1_sp_base+i] > i64[_e2_sp_base+j])    { ++nelem; ++j; }
          else                                                 { ++nelem; ++i; ++j; }
        }
        nelem += _e1_nelem-i+_e2_nelem-j;
      }
      // If the union covers every position of the shape (nelem equals the product of dimensions),
      // the result is stored as dense with no sparsity list.
      final boolean sparse = nelem < shpprod;
      pr.alloc_expr(_e1_nd,nelem,nnz,sparse);
      // alloci64 may reallocate i64, set references afterwards
      final int
        shape_base  = pr.shape_base, 
        ptr_base    = pr.ptr_base,   
        sp_base     = sparse ? pr.sp_base : pr.alloci64(nelem),
        nidxs_base  = pr.nidxs_base, 
        bfix_base   = pr.bfix_base,  
        cof_base    = pr.cof_base;
      final int    [] out_i32 = pr.i32;
      final long   [] out_i64 = pr.i64;
      final double [] out_f64 = pr.f64;
      
      // Load shape
      for(int d = 0, nd = _e1_nd; d < nd; ++d)
        out_i32[shape_base+d] = i32[_e1_shape_base+d];
        
      // Do the actual combination of rows
      out_i32[ptr_base] = 0; 
      
      // k counts result elements, j counts result non-zeros
      int k = 0, j = 0, i1 = 0, i2 = 0;
      // Standard two-way merge. The operand with the smaller sparsity index emits its element
      // alone, scaled by its factor. Equal indices produce one element holding e1's terms followed
      // by e2's terms, with the constants summed.
      while (i1 < _e1_nelem && i2 < _e2_nelem)
      {
        if (i64[_e1_sp_base+i1] < i64[_e2_sp_base+i2])
        {
          {
            int ptr1b = i32[_e1_ptr_base+i1], ptr1e = i32[_e1_ptr_base+i1+1];
            
            for(int p = ptr1b; p < ptr1e; ++p,++j)
            {
              out_i64[nidxs_base+j] = i64[_e1_nidxs_base+p];
              out_f64[cof_base+j] = m1*f64[_e1_cof_base+p]; 
            }
                
            out_f64[bfix_base+k]  = m1*f64[_e1_bfix_base+i1];
            out_i64[sp_base+k]    = i64[_e1_sp_base+i1];
            out_i32[ptr_base+k+1] = j;
              
            ++k;
            ++i1;
          }
        }
        else if (i64[_e2_sp_base+i2] < i64[_e1_sp_base+i1])
        {
          {
            int ptr2b = i32[_e2_ptr_base+i2], ptr2e = i32[_e2_ptr_base+i2+1];
            
            for(int p = ptr2b; p < ptr2e; ++p,++j)
            {
              out_i64[nidxs_base+j] = i64[_e2_nidxs_base+p];
              out_f64[cof_base+j]   = m2*f64[_e2_cof_base+p]; 
            }
                
            out_f64[bfix_base+k]    = m2*f64[_e2_bfix_base+i2];
            out_i64[sp_base+k]      = i64[_e2_sp_base+i2];
            out_i32[ptr_base+k+1]   = j;
              
            ++k;
            ++i2;
          }
        }
        else 
        {
          {
            int ptr1b = i32[_e1_ptr_base+i1], ptr1e = i32[_e1_ptr_base+i1+1];
            
            for(int p = ptr1b; p < ptr1e; ++p,++j)
            {
              out_i64[nidxs_base+j] = i64[_e1_nidxs_base+p];
              out_f64[cof_base  +j] = m1*f64[_e1_cof_base  +p]; 
            }
            
            int ptr2b = i32[_e2_ptr_base+i2], ptr2e = i32[_e2_ptr_base+i2+1];
            
            for(int p = ptr2b; p < ptr2e; ++p,++j)
            {
              out_i64[nidxs_base+j] = i64[_e2_nidxs_base+p];
              out_f64[cof_base  +j] = m2*f64[_e2_cof_base+p]; 
            }
               
            out_f64[bfix_base+k]    = m1*f64[_e1_bfix_base+i1] + m2*f64[_e2_bfix_base+i2];
            out_i64[sp_base+k]      = i64[_e1_sp_base+i1];
            out_i32[ptr_base+k+1]   = j;
              
            ++k;
            ++i1; ++i2;
          }
        }
      }
        
      // At most one of these two tail loops runs, copying whatever remains of the operand not yet
      // exhausted.
      while (i1 < _e1_nelem)
      {
        {
          int ptr1b = i32[_e1_ptr_base+i1],ptr1e = i32[_e1_ptr_base+i1+1];
            
          for(int p = ptr1b; p < ptr1e; ++p,++j)
          {
            out_i64[nidxs_base+j] = i64[_e1_nidxs_base+p];
            out_f64[cof_base  +j] = m1*f64[_e1_cof_base  +p]; 
          }
              
          out_f64[bfix_base+k]    = m1*f64[_e1_bfix_base+i1];
          out_i64[sp_base+k]      = i64[_e1_sp_base+i1];
          out_i32[ptr_base+k+1]   = j;
              
          ++k;
          ++i1;
        }
      }
      while (i2 < _e2_nelem)
      {
        {
          int ptr2b = i32[_e2_ptr_base+i2],ptr2e = i32[_e2_ptr_base+i2+1];

          for(int p = ptr2b; p < ptr2e; ++p,++j)
          {
            out_i64[nidxs_base+j] = i64[_e2_nidxs_base+p];
            out_f64[cof_base  +j] = m2*f64[_e2_cof_base  +p]; 
          }
              
          out_f64[bfix_base+k]    = m2*f64[_e2_bfix_base+i2];
          out_i64[sp_base+k]      = i64[_e2_sp_base+i2];
          out_i32[ptr_base+k+1]   = j;
              
          ++k;
          ++i2;
        }
      }
      // Drops the scratch sp block allocated above when the result turned out dense.
      if (!sparse) pr.popi64(nelem);
    }
    else
    {
      /* Either expression argument is sparse */
      int 
        e1_nelem      = _e1_nelem,
        e1_nnz        = _e1_nnz,
        e1_shape_base = _e1_shape_base,
        e1_ptr_base   = _e1_ptr_base,
        e1_sp_base    = _e1_sp_base,
        e1_nidxs_base = _e1_nidxs_base,
        e1_bfix_base  = _e1_bfix_base,
        e1_cof_base   = _e1_cof_base,
        e1_nd         = _e1_nd,
            
        e2_nelem      = _e2_nelem,
        e2_nnz        = _e2_nnz,
        e2_shape_base = _e2_shape_base,
        e2_ptr_base   = _e2_ptr_base,
        e2_sp_base    = _e2_sp_base,
        e2_nidxs_base = _e2_nidxs_base,
        e2_bfix_base  = _e2_bfix_base,
        e2_cof_base   = _e2_cof_base;
        
      // Mixed case: the locals are swapped so that e1_* always names the dense operand and e2_*
      // the sparse one. e1_nd is not swapped, which relies on the shape check having made both
      // dimension counts equal.
      if (!_e2_hassp)
      {
        // Swap _e1 and _e2
 e1_nelem = _e2_nelem; e1_nnz = _e2_nnz; e1_shape_base = _e2_shape_base; e1_ptr_base = _e2_ptr_base; e1_sp_base = _e2_sp_base; e1_nidxs_base = _e2_nidxs_base; e1_bfix_base = _e2_bfix_base; e1_cof_base = _e2_cof_base;
 e2_nelem = _e1_nelem; e2_nnz = _e1_nnz; e2_shape_base = _e1_shape_base; e2_ptr_base = _e1_ptr_base; e2_sp_base = _e1_sp_base; e2_nidxs_base = _e1_nidxs_base; e2_bfix_base = _e1_bfix_base; e2_cof_base = _e1_cof_base;
      }
      
      /* e1 is dense, e2 is sparse */
      final double m11  = !_e1_hassp ? m1 : m2;
      final double m12  = !_e1_hassp ? m2 : m1;
      
      final int
        nelem      = e1_nelem,
        nnz        = e1_nnz+e2_nnz;
      final int       nd         = e1_nd;

      // The result is dense and has as many elements as the dense operand.
      pr.alloc_expr(nd,nelem,nnz,false);
 
      final int
        shape_base       = pr.shape_base, 
        ptr_base         = pr.ptr_base,   
        sp_base          = pr.sp_base,    
        nidxs_base       = pr.nidxs_base, 
        bfix_base        = pr.bfix_base,  
        cof_base         = pr.cof_base;

      final int    [] out_i32  = pr.i32;
      final long   [] out_i64  = pr.i64;
      final double [] out_f64  = pr.f64;
      
      // Copy shape
      for(int d = 0; d < nd; ++d)
        out_i32[shape_base+d] = i32[e1_shape_base+d];
        
      // Clean-up the pointers
      for(int i = 0, imax = nelem+1;  i < imax; ++i)
        out_i32[ptr_base+i] = 0;
 
      /*
        Perform a multi-way merge of arg. terms in the _e1
        subexp. and the _e2 subexp. to produce the resulting
        expression.
      */
      for (int i = 0, imax = e1_nelem; i < imax; ++i)
        out_i32[ptr_base+i+1] += i32[e1_ptr_base+i+1]-i32[e1_ptr_base+i];
      
      for (int i = 0, imax = e2_nelem; i < imax; ++i)
        out_i32[ptr_base + (int)i64[e2_sp_base + i] + 1] += i32[e2_ptr_base+i+1] - i32[e2_ptr_base+i];
        
      // Culmulative count to get ptr.
      for (int i = 0, imax = nelem; i < imax; ++i)
        out_i32[ptr_base+i+1] += out_i32[ptr_base+i];
      
      // Copy in the data
      for (int i = 0, imax = e1_nelem; i < imax; ++i)
      {
        int off     = out_i32[ptr_base+i];
        int srcptr  = i32[e1_ptr_base+i];
        int srclen  = i32[e1_ptr_base+i+1]-i32[e1_ptr_base+i];
            
        for (int p = 0, pmax = srclen; p < pmax; ++p)
        {
          out_i64[nidxs_base+off+p] = i64[e1_nidxs_base+srcptr+p];
          out_f64[cof_base+off+p]   = f64[e1_cof_base+srcptr+p]*m11;
        }
        out_i32[ptr_base+i]   += srclen;
        out_f64[bfix_base+i]  = f64[e1_bfix_base+i]*m11;
      }
          
      for (int i = 0, imax = e2_nelem; i < imax; ++i)
      {
        long e2row = i64[e2_sp_base+i];
        int  off = out_i32[(int)(ptr_base+e2row)];
        int  srcptr = i32[e2_ptr_base+i];
        int  srclen = i32[e2_ptr_base+i+1]-i32[e2_ptr_base+i];
        
        for (int p = 0, pmax = srclen; p < pmax; ++p)
        {
          out_i64[nidxs_base+off+p] = i64[e2_nidxs_base+srcptr+p];
          out_f64[cof_base+off+p]   = f64[e2_cof_base+srcptr+p]*m12;
        }

        out_i32[(int)(ptr_base+e2row)] += srclen;
        // += because the dense loop has already set this constant. In the example, the cursors end
        // as [1,6,6].
        out_f64[(int)(bfix_base+e2row)] += f64[e2_bfix_base+i]*m12;
      }

      // Correct ptr.
      for (int i = 0, imax = nelem; i < imax; ++i)
      {
        out_i32[ptr_base+nelem-i] = out_i32[ptr_base+nelem-i-1]; 
      }
      out_i32[ptr_base] = 0; 
    }
  }

  /**
   * Prints the operands only; the factors m1 and m2 are not shown.
   */
  public String toString() { return new Utils.StringBuffer().a("ExprAdd(").a(e1.toString()).a(",").a(e2.toString()).a(")").toString(); }
}
