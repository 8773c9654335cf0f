/*
 * Builds an optimization problem inside a native task and reads its solutions back, keeping the
 * bookkeeping that ties user-level variables and constraints to task indexes. Each variable or
 * constraint owns a block taken from natvarmap, natconmap, natconemap or the semidefinite block
 * tables, and parallel arrays grown alongside those allocators record per-index owners, slack
 * links, bounds and constant terms. Expressions are evaluated onto the shared work stacks, and the
 * popped slices feed putarows and the update methods that write task rows; a native variable fixed
 * at 1.0 carries the constant term of each row. Solution reads go through get_sol_cache, which
 * picks a solution and checks its status, and solve first pushes any user-set initial values into
 * the task.
 */
package privelix.fusion;

import java.io.Writer;

import privelix.DataCallback;
import privelix.Progress;
import privelix.Task;
import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.StringIntMap;
import privelix.fusion.Utils.Tools;

/**
 * Drives the task_* calls and the solution caches sol_itr, sol_bas and sol_itg of BaseModel; the
 * copy constructor and clone give a second model with its own copy of every index table.
 */
public class Model extends BaseModel
{
  /**
   * Work stacks for expression evaluation.
   */
  private WorkStack xs;
  /**
   * Each evaluation leaves its result on the stack passed first to eval and uses the other two as
   * scratch: update and updateObjective pop from ws, the constraint builders from rs.
   */
  private WorkStack ws;
  private WorkStack rs;

  /**
   * Maps constraint names to constraint block indexes.
   */
  private
  StringIntMap con_map;

  /**
   * Constraint objects indexed by constraint block.
   */
  private
  ModelConstraint cons[];

  /* Internal block/slot structure for constraints */
  private int natconmap_type[];
  /**
   * Indexed by task constraint index: the bound recorded for the row (linear rows keep the same
   * value in lb and ub) and the row's constant term taken from the expression.
   */
  private double natconmap_ub[];
  private double natconmap_lb[];
  private double natconmap_efix[];
  /**
   * Per native row; slots added by growth start at -1, and the builders store either the owning
   * block or the row's position inside its block.
   */
  private int natconmap_idx[];
  /**
   * Per native row, where its value comes from: k > 0 means task variable k-1 (a conic slack),
   * -(l+1) means scalarised semidefinite element l, and 0 means the row activity or its dual.
   */
  private long natconmap_slackidx[];
  /**
   * Per native row, the constraint block it belongs to; getConstraintValues uses it to find the
   * owning object in cons.
   */
  private int natconmap_blockid[];
  /**
   * Allocates the task constraint indexes of each block; its capacity and block count drive the
   * growth of the per-row and per-block arrays above.
   */
  private LinkedBlocks natconmap;
  
  /**
   * Initial primal values of native variables and flags telling which are set.
   */
  private boolean initsol_xx_flag[];
  /**
   * Indexed by native variable; only entries whose flag is set override the cached solution in
   * flush_initsol. Both stay null until setSolution_xx is first called.
   */
  private double initsol_xx[];
  
  /**
   * Maps variable names to variable block indexes; semidefinite blocks are stored as -(block+1).
   */
  private
  StringIntMap var_map;
  
  /**
   * Semidefinite variable objects indexed by semidefinite block.
   */
  private
  ModelVariable barvars[];
  /**
   * natbarvarmap_ptr[b] is the first task semidefinite variable of block b and natbarvarmap_num[b]
   * its count, so ptr[b+1] = ptr[b] + num[b]; ptr is one entry longer than num.
   */
  private int natbarvarmap_ptr[];
  private int natbarvarmap_num[];
  /**
   * Number of semidefinite blocks allocated so far, which is also the index the next block gets.
   */
  private int natbarvarmap_nblock;
  private int natbarvar_dim[]; /* Dimension i'th semidefinite variable in Task */
  private long natbarvar_ptr[]; /* Pointer array of scalarised SDP variable */
  private int natbarvar_numbarvarelm; /* Number of elements in the  scalarised SDP  variable */
  /**
   * Per scalarised element: natbarvar_j and natbarvar_i give its column and row in the lower
   * triangle, and natbarvar_idx the task semidefinite variable that owns it.
   */
  private int natbarvar_j[];
  private int natbarvar_i[];
  private int natbarvar_idx[];
  
  /**
   * Per variable block, a type code written by the builders; the conic builder stores its cone
   * block plus 6.
   */
  private int natvarmap_type[];
  private int natconemap_dim[]; /* Cone dimension per cone block */
  private LinkedBlocks natconemap;
  /**
   * Variable objects indexed by variable block; slack blocks made for conic constraints stay null.
   */
  private ModelVariable vars[];
  /**
   * Native index of the variable fixed to 1.0 in the constructor; rows put their constant term on
   * it as an ordinary coefficient.
   */
  private int bfixidx;
  /**
   * Per native variable; slots added by growth start at -1 and the builders store the owning block
   * there.
   */
  private int natvarmap_idx[];
  private int natvarmap_blockid[];
  /**
   * Allocates the native variable indexes of each block; its capacity and block count drive the
   * growth of the arrays above.
   */
  private LinkedBlocks natvarmap;

  /**
   * What SolutionType.Default resolves to in get_sol_cache and in the status getters that take no
   * argument.
   */
  private SolutionType solutionptr;
  
  /**
   * Minimum status a solution needs before get_sol_cache hands out its values.
   */
  private AccSolutionStatus acceptable_sol;
  
  private String model_name;
  
  /**
   * Copies every index table, clones each variable and constraint object against the new model and
   * clones the name maps; initial solution values are not carried over and the work stacks start
   * empty.
   */
  private Model(Model M)
  {
    super(M);
    this.model_name     = M.model_name;
    this.acceptable_sol = M.acceptable_sol;
    this.solutionptr  = M.solutionptr;
    this.natvarmap_blockid = Tools.arraycopy(M.natvarmap_blockid);
    this.natvarmap_idx     = Tools.arraycopy(M.natvarmap_idx);
    this.natvarmap_type    = Tools.arraycopy(M.natvarmap_type);
    this.natvarmap = new LinkedBlocks(M.natvarmap);
    this.vars = new ModelVariable[M.vars.length];
    for (int i = 0; i < M.vars.length; ++i)
    {
      // Null slots, such as those of conic slack blocks, stay null in the copy.
      this.vars[i] = ( M.vars[i] == null ? null : M.vars[i].clone(this) );
    }
    this.natconemap = new LinkedBlocks(M.natconemap);
    this.natconemap_dim = Tools.arraycopy(M.natconemap_dim);
    
    this.natbarvar_numbarvarelm = M.natbarvar_numbarvarelm;
    this.natbarvar_ptr = Tools.arraycopy(M.natbarvar_ptr);
    this.natbarvar_i = Tools.arraycopy(M.natbarvar_i);
    this.natbarvar_j = Tools.arraycopy(M.natbarvar_j);
    this.natbarvar_idx = Tools.arraycopy(M.natbarvar_idx);
    this.natbarvarmap_nblock = M.natbarvarmap_nblock;
    this.natbarvar_dim    = Tools.arraycopy(M.natbarvar_dim);
    this.natbarvarmap_num = Tools.arraycopy(M.natbarvarmap_num);
    this.natbarvarmap_ptr = Tools.arraycopy(M.natbarvarmap_ptr);
    
    this.barvars = new ModelVariable[M.barvars.length];
    for (int i = 0; i < M.barvars.length; ++i)
    {
      this.barvars[i] = ( M.barvars[i] == null ? null : M.barvars[i].clone(this) );
    }
    this.var_map = M.var_map.clone();
    this.natconmap_blockid = Tools.arraycopy(M.natconmap_blockid);
    this.natconmap_slackidx = Tools.arraycopy(M.natconmap_slackidx);
    this.natconmap_idx     = Tools.arraycopy(M.natconmap_idx);
    this.natconmap_type    = Tools.arraycopy(M.natconmap_type);
    this.natconmap_efix    = Tools.arraycopy(M.natconmap_efix);
    this.natconmap_lb      = Tools.arraycopy(M.natconmap_lb);
    this.natconmap_ub      = Tools.arraycopy(M.natconmap_ub);
    this.natconmap = new LinkedBlocks(M.natconmap);
    this.cons = new ModelConstraint[M.cons.length];
    for (int i = 0; i < M.cons.length; ++i)
    {
      this.cons[i] = ( M.cons[i] == null ? null : M.cons[i].clone(this) );
    }
    this.con_map = M.con_map.clone();
    this.initsol_xx = null;
    this.initsol_xx_flag = null;
    this.bfixidx = M.bfixidx;
    this.rs = new WorkStack();
    this.ws = new WorkStack();
    this.xs = new WorkStack();
  }
  
  
  /**
   * Starts with room for 1024 variable and constraint slots and empty semidefinite tables, then
   * allocates the first native variable and fixes it to 1.0 as the constant carrier.
   */
  public Model(String name)
  {
    super(name,"");
    this.model_name = name;
    this.acceptable_sol = AccSolutionStatus.Optimal;
    this.solutionptr=SolutionType.Default;
    this.natvarmap = new LinkedBlocks();
    this.natvarmap_blockid = new int[1024];
    this.natvarmap_idx     = new int[1024];
    this.natvarmap_type    = new int[1024];
    this.vars = new ModelVariable[1024];
    this.natconemap = new LinkedBlocks();
    this.natconemap_dim = new int[0];
    this.barvars = new ModelVariable[0];
    this.natbarvar_ptr = new long[0];
    this.natbarvar_numbarvarelm = 0;
    this.natbarvar_i = new int[0];
    this.natbarvar_j = new int[0];
    this.natbarvar_idx = new int[0];

    this.natbarvarmap_nblock = 0;
    this.natbarvar_dim = new int[0];
    this.natbarvarmap_num = new int[0];
    // The block offset table begins with a single 0 so natbarvarmap_ptr[nblock] is readable before
    // any block exists.
    this.natbarvarmap_ptr = new int[1];
    this.natbarvarmap_ptr[0] = 0;

    this.barvars = new ModelVariable[0];
    this.var_map = new StringIntMap();
    this.initsol_xx = null;
    this.initsol_xx_flag = null;

    this.natconmap = new LinkedBlocks();
    this.natconmap_blockid = new int[1024];
    this.natconmap_slackidx = new long[1024];
    this.natconmap_idx     = new int[1024];
    this.natconmap_type    = new int[1024];
    this.natconmap_efix    = new double[1024];
    this.natconmap_lb      = new double[1024];
    this.natconmap_ub      = new double[1024];
    this.cons = new ModelConstraint[1024];
    this.con_map = new StringIntMap();

    // Must come after natvarmap and its arrays exist, since natvarmap_alloc grows them and appends
    // the task variable.
    this.bfixidx  = this.natvarmap_alloc(1);
    this.task_var_putboundlist_fx(new int[] { this.bfixidx }, new double[] { 1.0 });
    this.task_var_name(this.bfixidx, "1.0");
    
    this.rs = new WorkStack();
    this.ws = new WorkStack();
    this.xs = new WorkStack();
  }

  public Model()
  {
    this("");
  }

  /**
   * Returns the buffer unchanged; the index arguments are not read.
   */
  protected StringBuffer formstConstr(StringBuffer buf, int Ncolidx[], int Nidx[])
  { 
    return buf;
  }

  /**
   * Name formatting for constraint and variable index ranges is handed to the task.
   */
  protected void connames(int ids[], String name, int arraypos[], long arraysplit[])
  {
    this.task_format_con_names(ids,name,arraypos,arraysplit);
  }
  
  protected void varnames(int ids[], String name, int arraypos[], long arraysplit[])
  {
    this.task_format_var_names(ids,name,arraypos,arraysplit);
  }
  protected void varname(int id,String name)
  {
    this.task_var_name(id,name);
  }

  /**
   * Map a semidefinite variable block to the task indexes of its semidefinite variables
   * @param block 
   * @param out is int[natbarvarmap_num[block]] where the output should be stored
   */
  private void natbarvarmap_get(int block,int out[])
  {
    final int blocksize = natbarvarmap_num[block];
    final int index     = natbarvarmap_ptr[block];

    // Indexes of a block are consecutive: with natbarvarmap_ptr = {0,2,5} block 1 yields 2, 3, 4.
    // out must hold natbarvarmap_num[block] entries.
    for (int k = 0; k < blocksize; ++k)
    {
      out[k] = index + k;
    }
  }
  
  /**
   * @param index is a block of semidefinite variables
   * @param res receives the scalarised element indexes of the block
   */
  private void natbarvar_get(int index, long res[])
  {
    final int blocksize = natbarvarmap_num[index];
    final int offset    = natbarvarmap_ptr[index];
    // All matrices of a block share one dimension, so the first matrix's dimension serves for the
    // whole block.
    final int dim       = natbarvar_dim[natbarvarmap_ptr[index]];
    // Two matrices of dimension 3 give 2*3*4/2 = 12 elements; natbarvarmap_alloc lays them back to
    // back from natbarvar_ptr of the block's first matrix, so a plain run fills res.
    final int entries   = blocksize * dim * (dim+1) / 2;
    final long barvarptr0 = natbarvar_ptr[offset];
    for (int k = 0; k < entries; ++k)
    {
      res[k] = barvarptr0+k;
    }
  }
  
  /**
   * Appends numbarvars task semidefinite variables of dimension dim as a new block and returns its
   * index. Each new scalarised element records its task variable, row and column, and
   * natbarvar_ptr gains one offset per new variable.
   */
  private int natbarvarmap_alloc(int numbarvars,int dim)
  {
    // numbarvar is the task's current count, hence the index the first new variable receives.
    final int barvaridx_size = natbarvar_idx.length;
    final int numbarvar      = task_numbarvar();
    // Lower-triangle entries per matrix: dim 3 gives 6.
    final int barvardim2     = dim*(dim+1)/2;
    final int barvar_incr    = (numbarvars*barvardim2);
    // Grows the element tables by at least the increment and at least their old size, so repeated
    // small blocks roughly double them.
    if (natbarvar_numbarvarelm+barvar_incr >= barvaridx_size)
    {
      int newsize = (barvar_incr >= barvaridx_size ? barvar_incr : barvaridx_size);
      natbarvar_idx = CommonTools.resize(natbarvar_idx,barvaridx_size+newsize);
      natbarvar_i   = CommonTools.resize(natbarvar_i,barvaridx_size+newsize);
      natbarvar_j   = CommonTools.resize(natbarvar_j,barvaridx_size+newsize);
    }
    
    // Needs nblock+1 below the length so the offset table, one longer, can take entry nblock+1.
    if (natbarvarmap_nblock+1 >= natbarvarmap_num.length)
    {
      int newsize = natbarvarmap_num.length > 0 ? 2*natbarvarmap_num.length : 32;
      natbarvarmap_num = CommonTools.resize(natbarvarmap_num,newsize);
      natbarvarmap_ptr = CommonTools.resize(natbarvarmap_ptr,newsize+1);
      // barvars tracks natbarvarmap_num in length so every block has an object slot.
      ModelVariable[] tmp = new ModelVariable[newsize];
      for (int i = 0; i < barvars.length; ++i)
      {
        tmp[i] = barvars[i];
      }
      barvars = tmp;
    }
    
    if (numbarvar+numbarvars > natbarvar_dim.length)
    {
      int newsize = ( numbarvar+numbarvars >= 2*natbarvar_dim.length ? numbarvar+numbarvars : 2*natbarvar_dim.length );  
      natbarvar_dim = CommonTools.resize(natbarvar_dim,newsize);
    }
    
    // natbarvar_ptr needs entries up to numbarvar+numbarvars, one past the last new variable, for
    // the offset loop below.
    if (numbarvar+numbarvars >= natbarvar_ptr.length)
    {
      int newsize = numbarvars > natbarvar_ptr.length ?  numbarvars : natbarvar_ptr.length;
      natbarvar_ptr = CommonTools.resize(natbarvar_ptr,natbarvar_ptr.length+newsize+1);
    }
    for (int i = 0; i < numbarvars; ++i)
    {
      natbarvar_dim[numbarvar+i] = dim;
    }
    
    // remember blockindices from here on
    natbarvarmap_num[natbarvarmap_nblock] = numbarvars;
    // Offsets form a running sum: ptr[nb] = 4 and 3 new variables give ptr[nb+1] = 7.
    natbarvarmap_ptr[natbarvarmap_nblock+1] = natbarvarmap_ptr[natbarvarmap_nblock] + numbarvars;
    
    // Next append the barvar in the native structures
    this.task_append_barvar(dim,numbarvars);
    // ptrnb is the block's first task variable; barvarptr starts at that variable's first
    // scalarised element.
    int ptrnb = natbarvarmap_ptr[natbarvarmap_nblock];
    long barvarptr = natbarvar_ptr[numbarvar];
    // Walks the lower triangle column by column, (0,0),(1,0),...,(dim-1,0),(1,1),..., writing the
    // same triangle position into each new matrix, whose elements lie barvardim2 apart. For dim 2
    // positions 0,1,2 hold (0,0),(1,0),(1,1).
    for (int j = 0; j < dim; ++j)
    {
      for (int i = j; i < dim; ++i)
      {
        for (int k = 0; k < numbarvars; ++k)
        {
          this.natbarvar_idx[(int)(barvarptr+k*barvardim2)] = ptrnb + k;
          this.natbarvar_i[(int)(barvarptr+k*barvardim2)] = i;
          this.natbarvar_j[(int)(barvarptr+k*barvardim2)] = j;
        }
        barvarptr += 1; // increment index of tril element
      }
    }

    // Matrix k of the block starts barvardim2 after matrix k-1, e.g. offsets 0, 6, 12 for dim 3.
    for (int k = 0; k < numbarvars; ++k)
    {
      natbarvar_ptr[ptrnb+k+1] = natbarvar_ptr[ptrnb+k]+ barvardim2;
    }
    
    this.natbarvarmap_nblock += 1 ;
    this.natbarvar_numbarvarelm += numbarvars*barvardim2;
    return natbarvarmap_nblock-1;
  }

  /**
   * Allocate a block of num native variables, appending task variables
   * as needed, and return the allocated block.
   */
  private int natvarmap_alloc(int num)
  {
    // last is one past the block's largest native index; the task must hold at least that many
    // variables.
    int block = natvarmap.alloc(num);
    int last = this.natvarmap.maxidx(block)+1;
    int cap  = this.natvarmap.capacity();
    int blocks = this.natvarmap.numblocks();
    
    // Slots added here start at -1 so nativeVarToStr rejects them until a builder assigns an
    // owner.
    if (this.natvarmap_idx.length < cap)
    {
      int oldcap = this.natvarmap_idx.length;
      this.natvarmap_idx = CommonTools.resize(this.natvarmap_idx,cap);
      for (int i = oldcap; i < cap; ++i)
      {
        this.natvarmap_idx[i] = -1;
      }
      this.natvarmap_blockid = CommonTools.resize(this.natvarmap_blockid,cap);
    }
    
    // Per-block arrays follow the block count; the length of vars is the test for both it and
    // natvarmap_type.
    if (this.vars.length < blocks)
    {
      this.natvarmap_type = CommonTools.resize(this.natvarmap_type,blocks);
      
      ModelVariable[] tmp = new ModelVariable[blocks];
      for (int i = 0; i < this.vars.length; ++i) tmp[i] = this.vars[i];
      for (int i = this.vars.length; i < tmp.length; ++i) tmp[i] = null;
      this.vars = tmp;
    }
    
    // Appends only the missing task variables; indexes already below task_numvar need none.
    if (this.task_numvar() < last)
    {
      this.task_append_var(last-this.task_numvar());
    }
    return block;
  }

  /**
   * Reserves num native rows as a new block, grows the per-row arrays to the allocator's capacity
   * and the per-block arrays to its block count, and appends task constraints up to the block's
   * largest index.
   */
  private
  int natconmap_alloc(int num)
  {
    int block    = this.natconmap.alloc(num);
    int last     = this.natconmap.maxidx(block) + 1;
    int cap      = this.natconmap.capacity();
    int nblocks  = this.natconmap.numblocks();

    if (this.natconmap_idx.length < cap)
    {
      int oldcap = this.natconmap_idx.length;
      this.natconmap_idx = CommonTools.resize(this.natconmap_idx,cap);
      for (int i = oldcap; i < cap; ++i)
      {
        this.natconmap_idx[i] = -1;
      }

      this.natconmap_efix = CommonTools.resize(this.natconmap_efix,cap);
      this.natconmap_lb = CommonTools.resize(this.natconmap_lb,cap);
      this.natconmap_ub = CommonTools.resize(this.natconmap_ub,cap);
      
      this.natconmap_blockid = CommonTools.resize(this.natconmap_blockid,cap);
      this.natconmap_slackidx = CommonTools.resize(this.natconmap_slackidx,cap);
    }

    if (this.cons.length < nblocks)
    {
      this.natconmap_type = CommonTools.resize(this.natconmap_type,nblocks);

      ModelConstraint[] tmp = new ModelConstraint[nblocks];
      for (int i = 0; i < this.cons.length; ++i) tmp[i] = this.cons[i];
      for (int i = this.cons.length; i < tmp.length; ++i) tmp[i] = null;
      this.cons = tmp;
    }

    if (last > this.task_numcon())
    {
      this.task_append_con(last - this.task_numcon());
    }
    return block;
  }

  /**
   * Reserves num cones as a new block, appending zero cones when the block reaches past the task's
   * cone count; the cone dimension table is resized to the block count on each call.
   */
  private
  int natconemap_alloc(int num)
  {
    int block = this.natconemap.alloc(num);
    int last = this.natconemap.maxidx(block)+1;

    if (last > this.task_numcone())
    {
      this.task_append_zerocones(last-this.task_numcone());
    }

    // One dim per block
    this.natconemap_dim = CommonTools.resize(this.natconemap_dim,this.natconemap.numblocks());

    return block;
  }

  protected void make_continuous(long[] splitidx)
  { 
    // Entries are 1-based native variable indexes; zero and negative ones (no variable, or a
    // semidefinite element) are skipped, so {3,0,-2,5} sends {2,4} to the task.
    int count = 0;
    for (int i = 0; i < splitidx.length; ++i)
      if (splitidx[i] > 0) ++count;
    
    int[] intsplitidx = new int[count];
    int cntr = 0;
    for (int i = 0; i < splitidx.length; ++i)
    {
      if (splitidx[i] > 0)
      {
        intsplitidx[cntr++] = (int)(splitidx[i]-1);
      }
    }
    task_var_putcontlist(intsplitidx);
  }

  protected void make_integer(long[] splitidx)
  {
    // Same filtering as make_continuous, but the selected task variables are marked integer.
    int count = 0;
    for (int i = 0; i < splitidx.length; ++i)
      if (splitidx[i] > 0) ++count;
    
    int[] intsplitidx = new int[count];
    int cntr = 0;
    for (int i = 0; i < splitidx.length; ++i)
    {
      if (splitidx[i] > 0)
      {
        intsplitidx[cntr++] = (int)(splitidx[i]-1);
      }
    }
    task_var_putintlist(intsplitidx);
  }


  /**
   * Specify if model should wait if no license is available.
   * 
   * @param flag
   */
  public static void putlicensewait(boolean flag)
  {
    BaseModel.env_putlicensewait(flag);
  }

  /**
   * Set the license path.
   * @param directory
   */
  public static void putlicensepath(java.lang.String directory)
  {
    BaseModel.env_putlicensepath(directory);
  }
  /**
   * Manually set the license code.
   * @param code
   */
  public static void putlicensecode(int[] code)
  {
    BaseModel.env_putlicensecode(code);
  }


  /**
   * Drops the variable and constraint objects before the base class releases its resources.
   */
  @Override
  public void dispose()
  {
    for (int i = 0; i < this.vars.length; ++i)
      this.vars[i] = null;
    for (int i = 0; i < this.cons.length; ++i)
      this.cons[i] = null;
    super.dispose();
  }
  /**
   * Append the element name of a native variable to str.
   */
  protected void nativeVarToStr(int idx,StringBuffer str)
  {
    // Rejects indexes outside the table and slots holding a negative marker.
    if (idx < 0 || idx >= natvarmap_idx.length || natvarmap_idx[idx] < 0)
      throw new IndexError("Native variable index is invalid");
    
    vars[natvarmap_blockid[idx]].elementName(natvarmap_idx[idx],str); 
  }
  
  public Task getTask()
  {
    return this.task_get();
  }
  
  /**
   * For each i, res[resoff+i] is set to the value of the
   * native constraint idxs[i].
   * If xx is true, then primal values are returned,
   * otherwise dual values.
   */
  public void getConstraintValues(boolean xx, 
                                  int[] idxs, 
                                  double[] res,
                                  int resoff)
    throws SolutionError
  {
    final int numidx = idxs.length;
    
    // All three arrays are fetched before the loop, so a SolutionError from any of them ends the
    // call even if the requested rows need only one.
    final double[] solx_sol_xx = ( xx ? getSolution_xx(SolutionType.Default) : getSolution_yx(SolutionType.Default) );
    final double[] sol_barx    = ( xx ? getSolution_barx(SolutionType.Default): getSolution_bars(SolutionType.Default) );
    final double[] sol_y      = (xx ? getSolution_xc(SolutionType.Default) : getSolution_y(SolutionType.Default) );
    
    for (int i = 0; i < numidx; ++i)
    {
      // The slack index picks the source; see natconmap_slackidx for its encoding.
      long slackidx = natconmap_slackidx[idxs[i]];

      // A linear-semidefinite row's dual is its multiplier, as for every other vector domain.
      if (slackidx  < 0 && (xx || !(cons[natconmap_blockid[idxs[i]]] instanceof LinearPSDConstraint)))
      {
        // Element l = -(slackidx+1) of the scalarised semidefinite solution, e.g. slackidx -5
        // reads element 4.
        res[resoff+i] = sol_barx[(int)(-(slackidx+1))];
      }
      else if (slackidx > 0)
      {
        // The row is tied to a slack variable, so its value is that variable's: slackidx 3 reads
        // variable 2.
        res[resoff+i] = solx_sol_xx[(int)(slackidx-1)];
      }
      else 
      {
        // Plain rows, and the duals of linear-semidefinite rows, read the row activity xc or the
        // row dual y at the row's own index.
        res[resoff+i] = sol_y[idxs[i]];
      }
    }
  }
  
  public void getVariableDuals(boolean dual, long[] idxs, double[] res,
                           int resoff)
    throws SolutionError
  { 
    final int numidx = idxs.length;
    // true selects the lower-bound dual slx; otherwise the upper-bound dual sux is returned
    // negated. Non-positive entries name no linear variable and give 0.
    if (dual)
    {
      final double[] sol = getSolution_slx(SolutionType.Default);
      for (int i = 0; i < numidx; ++i)
      {
        if (idxs[i] > 0)
          res[resoff+i] = sol[(int)(idxs[i]-1)];
        else res[resoff+i] = 0.0;
      }
    }
    else
    {
      final double[]sol = getSolution_sux(SolutionType.Default);
      for (int i = 0; i < numidx; ++i)
      {
        if (idxs[i] > 0)
          res[resoff+i] = -sol[(int)(idxs[i]-1)];
        else res[resoff+i] = 0.0;
      }
    }
  }
  public void getVariableValues(boolean xx, long[] idxs, double[] res,
                                int resoff)
    throws SolutionError
  {
    final int numidx   = idxs.length;
    // Entries use the signed 1-based encoding: k > 0 is task variable k-1, -(l+1) is semidefinite
    // element l, and 0 gives 0.
    final double sol[] = (xx ? this.getSolution_xx(SolutionType.Default) : this.getSolution_yx(SolutionType.Default) );
    // The semidefinite array is fetched only when semidefinite elements exist, so models without
    // them need no barx or bars.
    final double[] barsol = ( this.natbarvar_numbarvarelm > 0 ? ( xx ? this.getSolution_barx(SolutionType.Default) : this.getSolution_bars(SolutionType.Default)) : null);
  
    for (int i = 0; i < numidx; ++i)
    {
      if (idxs[i] > 0)
        res[resoff+i] = sol[(int)(idxs[i]-1)];
      else if (idxs[i] < 0) // It must be a symmetric variable
      {
        final int l = (int)(-(idxs[i]+1));
        res[resoff+i] = barsol[l];
        // A linear-semidefinite element's dual is its reduced cost: twice the dual matrix entry off
        // the diagonal. Only such an element looks for its block.
        if (!xx && natbarvar_i[l] != natbarvar_j[l])
        {
          int b = 0;
          while (natbarvarmap_ptr[b+1] <= natbarvar_idx[l]) ++b;
          if (barvars[b] instanceof LinearPSDVariable) res[resoff+i] *= 2;
        }
      }
      else res[resoff+i] = 0.0;
    }
  }
  
  public void setVariableValues(boolean xx,long[] idxs, double[] val)
  {
    // Only primal values are stored; with xx false nothing happens. Positive entries become
    // 0-based indexes and the rest are dropped, so {4,0,2} with values {a,b,c} stores a at 3 and c
    // at 1.
    if (xx)
    {
      int numvar = 0;
      for (int i = 0; i < idxs.length; ++i)
        if (idxs[i] > 0) ++numvar;

      int[] intidxs = new int[numvar];
      // When every entry is kept, val itself is reused; the copy loop then writes each value back
      // onto itself.
      double[] values = ( numvar == idxs.length ? val : new double[numvar]);

      for (int i = 0,j = 0; i < idxs.length; ++i)
        if (idxs[i] > 0)
        {
          intidxs[j] = (int)(idxs[i]-1);
          values[j] = val[i];
          ++j;
        }

      setSolution_xx(intidxs,values);
    }
  }

  /**
   * Asks every variable, semidefinite variable and constraint object to push its names, skipping
   * empty slots.
   */
  public void flushNames()
  {
    for (int i = 0; i < vars.length; ++i)
    {
      if (vars[i] != null)
        vars[i].flushNames();
    }
    for (int i = 0; i < barvars.length; ++i)
    {
      if (barvars[i] != null)
        barvars[i].flushNames();
    }

    for (int i = 0; i < cons.length; ++i)
    {
      if (cons[i] != null)
        cons[i].flushNames();
    }    
  }
  public void writeTask(String file) 
  {
    // Names are pushed first so the written file carries the current names.
    this.flushNames();
    this.task_write(file);
  }
  public long getSolverLIntInfo(String name)
  {
    return this.task_get_liinf(name);
  }
  public int  getSolverIntInfo(String name) 
  {
    return this.task_get_iinf(name);
  }
  public double getSolverDoubleInfo(String name) 
  {
    return this.task_get_dinf(name);
  }

  public void setCallbackHandler(Progress progress) 
  {
    this.task_setCallbackHandler(progress); 
  }
  public void setDataCallbackHandler(DataCallback callback)
  {
    this.task_setDataCallbackHandler(callback);
  }
  public void setLogHandler(Writer stream) 
  {
    this.task_setLogHandler(stream); 
  }

  public void setSolverParam(String param, double value) 
  { 
    Parameters.setParameter(this,param,value);
  }
  public void setSolverParam(String param, int value) 
  {
    Parameters.setParameter(this,param,value);
  }
  public void setSolverParam(String param, String value) 
  { 
    Parameters.setParameter(this,param,value);
  }

  public void breakSolver() 
  {
    this.task_break_solve();
  }
  
  public void solve(String opt1, String opt2) 
    throws OptimizeError
  { 
    // Initial values are pushed into the interior, integer and basic solutions before each solve.
    this.flushSolutions();
    this.task_solve(true,opt1,opt2);
  }
  
  public void solve() throws OptimizeError
  { 
    this.flushSolutions();
    this.task_solve(false,"","");
  }
  
  public void flushSolutions()
  {
    this.flush_initsol(SolutionType.Interior);
    this.flush_initsol(SolutionType.Integer);
    this.flush_initsol(SolutionType.Basic);
  }
  
  private void flush_initsol(SolutionType which_sol)
  {
    // Acts only after setSolution_xx; without user values the task's solutions are left untouched.
    if (this.initsol_xx != null)
    {
      int numvar = task_numvar();
      double[] sol = new double[numvar];
      
      try 
      {
        // Starts from the cached primal solution of the same kind; a missing or not acceptable one
        // raises SolutionError and the start stays all zero.
        SolutionStruct cache = this.get_sol_cache(which_sol,true);
        if (cache.xx != null)
        {
          Tools.arraycopy(cache.xx, 0, sol, 0,  (cache.xx.length <= numvar ? cache.xx.length  : numvar) );
        }
      }
      catch (SolutionError error)
      {
        ;
      }
      
      // initsol_xx is sized by table capacity and may exceed the task's count; entries past numvar
      // are ignored.
      int n = this.initsol_xx.length <= numvar ? this.initsol_xx.length : numvar;
      for (int i = 0; i < n; ++i)
      {
        if (this.initsol_xx_flag[i])
          sol[i] = this.initsol_xx[i];
      }
      
      task_putxx_slice(which_sol,0,numvar,sol);
    }
  }
  
  public SolutionStatus getDualSolutionStatus()
  {
    return this.getDualSolutionStatus(this.solutionptr);
  }
  public ProblemStatus getProblemStatus()
  {
    return this.getProblemStatus(this.solutionptr);
  }
  public SolutionStatus getPrimalSolutionStatus()
  {
    return this.getPrimalSolutionStatus(this.solutionptr);
  }
  
  public double dualObjValue()
    throws SolutionError 
  {
    // The dual objective is guarded by the dual status test, the primal objective by the primal
    // one.
    return this.get_sol_cache(SolutionType.Default,false).dobj;
  }
  public double primalObjValue()
    throws SolutionError 
  {
    return this.get_sol_cache(SolutionType.Default,true).pobj;
  }
  
  protected SolutionStruct get_sol_cache(SolutionType whichSol, boolean pr, boolean dontCheck)
    throws SolutionError
  {
    SolutionStruct cache = null;
    
    // Default first resolves to the selected solution; if that is still Default, the integer
    // solution wins over the basic, and the basic over the interior one.
    SolutionType tmp_whichSol = whichSol;
    if (tmp_whichSol == SolutionType.Default)
      tmp_whichSol = this.solutionptr;
    
    if (tmp_whichSol == SolutionType.Default)
    {
      if (sol_itg != null) cache = sol_itg;
      else if (sol_bas != null) cache = sol_bas;
      else cache = sol_itr;
    }
    else if (tmp_whichSol == SolutionType.Interior)
    {
      cache = sol_itr;
    }
    else if (tmp_whichSol == SolutionType.Basic)
    {
      cache= sol_bas;
    }
    else if (tmp_whichSol == SolutionType.Integer)
    {
      cache = sol_itg;
    }
    
    // Null means the chosen solution has not been produced by the task.
    if (cache == null)
    {
      throw new SolutionError("Solution not available");
    }
    
    // pr selects the primal or dual status for the test; dontCheck skips it, which
    // getSolutionStatus uses to read statuses of any quality.
    if (!dontCheck && !(pr ? cache.isPrimalAcceptable(acceptable_sol) : cache.isDualAcceptable(acceptable_sol)))
    {
      // error message
      StringBuffer errmsg    = new StringBuffer();
      SolutionStatus psta    = cache.pstatus;
      ProblemStatus pstat    = cache.probstatus;
      if (!pr) psta = cache.dstatus;
      // Builds, for example, "Solution status is Feasible but at least Optimal is expected.
      // Reason: Accessing basic solution whose problem status is PrimalAndDualFeasible."
      errmsg.a("Solution status is ");
      if (psta == SolutionStatus.Undefined)        errmsg.a("Undefined");
      else if (psta == SolutionStatus.Unknown)     errmsg.a("Unknown");
      else if (psta == SolutionStatus.Optimal)     errmsg.a("Optimal");
      else if (psta == SolutionStatus.Feasible)    errmsg.a("Feasible");
      else if (psta == SolutionStatus.Certificate) errmsg.a("Certificate");
      else if (psta == SolutionStatus.IllposedCert)errmsg.a("IllposedCert");
      
      errmsg.a(" but at least ");
      if (acceptable_sol == AccSolutionStatus.Anything)        errmsg.a("Anything");
      else if (acceptable_sol == AccSolutionStatus.Optimal)    errmsg.a("Optimal");
      else if (acceptable_sol == AccSolutionStatus.Feasible)   errmsg.a("Feasible");
      else if (acceptable_sol == AccSolutionStatus.Certificate)errmsg.a("Certificate");

      errmsg.a(" is expected. Reason: Accessing ");
      if (cache == sol_itr)
      {
        errmsg.a("interior-point solution");
      }
      else if (cache == sol_bas)
      {
        errmsg.a("basic solution");
      }
      else if (cache == sol_itg)
      {
        errmsg.a("integer solution");
      }
      errmsg.a(" whose problem status is ");
      if (pstat == ProblemStatus.Unknown)    errmsg.a("Unknown");
      else if (pstat == ProblemStatus.PrimalAndDualFeasible) errmsg.a("PrimalAndDualFeasible");
      else if (pstat == ProblemStatus.PrimalFeasible)  errmsg.a("PrimalFeasible");
      else if (pstat == ProblemStatus.DualFeasible) errmsg.a("DualFeasible");
      else if (pstat == ProblemStatus.PrimalInfeasible) errmsg.a("PrimalInfeasible");
      else if (pstat == ProblemStatus.DualInfeasible) errmsg.a("DualInfeasible");
      else if (pstat == ProblemStatus.PrimalAndDualInfeasible) errmsg.a("PrimalAndDualInfeasible");
      else if (pstat == ProblemStatus.IllPosed) errmsg.a("IllPosed");
      else if (pstat == ProblemStatus.PrimalInfeasibleOrUnbounded) errmsg.a("PrimalInfeasibleOrUnbounded");
      errmsg.a(".");
      throw new SolutionError(errmsg.toString());
    }

    return cache;    
  }
  protected SolutionStruct get_sol_cache(SolutionType whichSol, boolean pr)
    throws SolutionError
  {
    return get_sol_cache(whichSol,pr,false);
  }
  
  protected void setSolution_xx(int[] idxs, double[] val)
  {
    this.ensure_initsol_xx();
    // idxs are 0-based native variable indexes below the table capacity; a later value for the
    // same index overwrites the earlier one and keeps the flag set.
    for (int i = 0; i < idxs.length; ++i)
    {
      this.initsol_xx[idxs[i]]      = val[i];
      this.initsol_xx_flag[idxs[i]] = true;
    }
  }
  
  /**
   * Make sure the initial solution arrays cover all native variables
   */
  protected void ensure_initsol_xx()
  {
    // Sized by the variable table's capacity rather than the task's count, so each allocated
    // native index fits; growth keeps old values and flags, and new entries start unset.
    final int numvar = natvarmap_idx.length;
    
    if ( this.initsol_xx == null)
    {
      this.initsol_xx = new double[numvar];
      this.initsol_xx_flag = new boolean[numvar];
      for (int i = 0; i < numvar; ++i) this.initsol_xx_flag[i] = false;
    }
    else if (this.initsol_xx.length < numvar)
    {
      final double[] old_initsol_xx = this.initsol_xx;
      final boolean[] old_initsol_xx_flag = this.initsol_xx_flag;
      this.initsol_xx = new double[numvar];
      this.initsol_xx_flag = new boolean[numvar];
      
      Tools.arraycopy(old_initsol_xx,0,this.initsol_xx,0,old_initsol_xx.length);
      for (int i = 0; i < old_initsol_xx_flag.length; ++i) this.initsol_xx_flag[i] = old_initsol_xx_flag[i];
    }
  }
  
  protected double[] getSolution_bars(SolutionType whichSolution) 
    throws SolutionError
  { return this.get_sol_cache(whichSolution,false).bars; }
  protected double[] getSolution_barx(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,true).barx;
  }
  protected double[] getSolution_y(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,false).y;
  }
  protected double[] getSolution_xc(SolutionType whichSolution)
    throws SolutionError
  {
    return this.get_sol_cache(whichSolution,true).xc;
  }
  protected double[] getSolution_snx(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,false).snx; 
  }
  protected double[] getSolution_suc(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,false).suc; 
  }
  protected double[] getSolution_slc(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,false).slc;
  }
  protected double[] getSolution_sux(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,false).sux; 
  }
  protected double[] getSolution_slx(SolutionType whichSolution) 
    throws SolutionError 
  {
    return this.get_sol_cache(whichSolution,false).slx;

  }
  protected double[] getSolution_yx(SolutionType whichSolution) 
    throws SolutionError 
  {
    return this.get_sol_cache(whichSolution,false).yx;
  }
  protected double[] getSolution_xx(SolutionType whichSolution) 
    throws SolutionError 
  { 
    return this.get_sol_cache(whichSolution,true).xx; 
  }
	  
  /**
   * Changes what Default resolves to for every later solution read.
   */
  public void selectedSolution(SolutionType solution)
	{
		solutionptr = solution;  
	}
  
  public AccSolutionStatus getAcceptedSolutionStatus() 
  { 
    return acceptable_sol; 
  }
  
  public void acceptedSolutionStatus(AccSolutionStatus accsolsta) 
  { 
    acceptable_sol = accsolsta; 
  }

  /**
   * Unlike get_sol_cache, Default is not replaced by the selected solution here; it goes straight
   * to integer, then basic, then interior, and a missing solution reports Unknown.
   */
  public ProblemStatus getProblemStatus (SolutionType solution)
  {
    SolutionStruct cache = null;
    
    if (solution == SolutionType.Default)
    {
      if (sol_itg != null) 
        cache = sol_itg;
      else if (sol_bas != null) 
        cache = sol_bas;
      else
        cache = sol_itr;
    }
    else if (solution == SolutionType.Interior)
    {
      cache = sol_itr;
    }
    else if (solution == SolutionType.Basic)
    {
      cache= sol_bas;
    }
    else if (solution == SolutionType.Integer)
    {
      cache = sol_itg;
    }
    
    if (cache == null)
      return ProblemStatus.Unknown;
    else
      return cache.probstatus;
  }
  public SolutionStatus getDualSolutionStatus(SolutionType solution)
  {
    return this.getSolutionStatus(solution, false);
  }
  public SolutionStatus getPrimalSolutionStatus(SolutionType solution)
  {
    return this.getSolutionStatus(solution, true);
  }

  /**
   * Reads the status without the acceptability test; a missing solution reports Undefined instead
   * of throwing.
   */
  protected SolutionStatus getSolutionStatus(SolutionType solution,boolean primal)
  {
    try
    {
      SolutionStruct cache = this.get_sol_cache(solution,primal,true);
      if (primal)
        return cache.pstatus;
      else
        return cache.dstatus;
    }
    catch (SolutionError e)
    {
      return SolutionStatus.Undefined;
    }
  }
  
  protected
  void update(int idx[],Expression A)
  {
    // The pops below read, in order, the output rank and shape, the element count (order), the
    // nonzero count, a sparsity flag, row pointers, optional sparsity indexes, signed 1-based
    // variable indexes, per-row constants and coefficients.
    new ExprDense(new ExprCompress(A)).eval(ws, rs, xs);
    
    final int numout       = ws.popi32();
    ws.popi32(numout); // Ignore
    final int order        = ws.popi32();
    final int numnz        = ws.popi32();
    final int _hassp       = ws.popi32();
    final int rptr         = ws.popi32(1+order);
    final int sp           = ( _hassp != 0 ? ws.popi64(order): 0 );
    final int cof          = ws.popi64(numnz);
    final int bfix         = ws.popf64(order);
    final int val          = ws.popf64(numnz);
    // Each pop returned an offset into these shared arrays, not a copy.
    final int[]  i32       = ws.i32;
    final long[] i64       = ws.i64;
    final double[] f64     = ws.f64;

    {
      // Counts the linear nonzeros of row i into rsp[i+1], then turns the counts into row starts:
      // counts {2,0,1} give {0,2,2,3}.
      long[] rsp = new long[1+order];
      for (int i = 0; i < order; ++i)
        for (int j = i32[rptr+i]; j < i32[rptr+i+1]; ++j)
        {
          // Only positive entries are linear variables; semidefinite entries are skipped.
          if (i64[cof+j] > 0)
            rsp[i+1] += 1;
        }
      for (int i = 0; i < order; ++i)
      {
        rsp[i+1] += rsp[i];
      }
      int numcon = (int)rsp[order]; 
      int[]    csub = new int[numcon];
      double[] cval = new double[numcon];
      
      int cntr = 0;
      for (int i = 0; i < order; ++i)
        for (int j = i32[rptr+i]; j < i32[rptr+i+1]; ++j)
        {
          if (i64[cof+j] > 0)
          {
            csub[cntr] = (int)(i64[cof+j]-1);
            cval[cntr] = f64[val+j];
            ++cntr;
          }
        }

      // The row lists carry linear terms only; the constant and any slack link are written next.
      this.task_putarowlist(idx,rsp,csub,cval);
    }

    // Each row's constant goes in as the coefficient of the fixed 1.0 variable; idx must give one
    // row per expression element, in element order.
    int[] barvarsub = new int [order];
    int cntr = 0;
    for (int i = 0; i < order; ++i)
      barvarsub[cntr++] = this.bfixidx;

    double[] barvarcof = new double[order];
    cntr = 0;
    for (int i = 0; i< order; ++i)
      barvarcof[cntr++] = f64[bfix+i];

    this.task_putaijlist(idx,barvarsub,barvarcof,order);

    {
      // Rows linked to a slack variable get their -1 coefficient on that slack written again,
      // matching what putarows gives conic rows.
      int numsingletons = 0;
      for (int i = 0; i < order; ++i)
        if (natconmap_slackidx[idx[i]] > 0)
          numsingletons += 1;
      if (numsingletons > 0)
      {
        int[] sub = new int[numsingletons];
        int[] subj = new int[numsingletons];
        double[] val2 = new double[numsingletons];

        int nsub = 0;
        for (int i = 0 ; i < order; ++i)
        {
          if (this.natconmap_slackidx[idx[i]] > 0)
          {
            sub[nsub] = idx[i];
            subj[nsub] = (int)(natconmap_slackidx[idx[i]]-1);
            val2[nsub] = -1;
            ++nsub;
          }
        }
        this.task_putaijlist(sub,subj,val2,sub.length);
      }
    }
  }

  protected
  void update(int idx[], Expression A, int j[], boolean updbfix)
  {
    // Writes a full idx.length by j.length grid; columns absent from a row stay 0, so existing
    // task coefficients there become zero.
    final int numval = idx.length*j.length;
    final double[] val = new double[numval];

    final int[] subi = new int[idx.length*j.length];
    // subi and subj list the grid row by row: idx {7,8} and j {2,5} give (7,2),(7,5),(8,2),(8,5).
    for (int i = 0,k = 0; i < idx.length; ++i)
      for (int jj = 0; jj < j.length; ++jj)
      {
        subi[k++] = idx[i];
      }

    final int[] subj = new int[idx.length*j.length];
    for (int i = 0,k = 0; i < idx.length; ++i)
      for (int jj = 0; jj < j.length; ++jj)
      {
        subj[k++] = j[jj];
      }

    new ExprDense(new ExprCompress(A)).eval(ws, rs, xs);
    
    final int _numout      = ws.popi32();
    ws.popi32(_numout); // Ignore
    final int order        = ws.popi32();
    final int numnz        = ws.popi32();
    final int _hassp       = ws.popi32();
    final int rptr         = ws.popi32(1+order);
    final int sp           = ( _hassp != 0 ? ws.popi64(order): 0 );
    final int cof          = ws.popi64(numnz);
    final int bfix         = ws.popf64(order);
    final int val2         = ws.popf64(numnz);
    final int[]  i32       = ws.i32;
    final long[] i64       = ws.i64;
    final double[] f64     = ws.f64;

    {
      // Look up the coefficients of the columns j in each row
      int offset = 0;
      // Merges the column list j with each row's entries; both must be in ascending variable order
      // for the walk to find every match. j {2,5} against 1-based entries 3 and 6 fills both slots
      // of the row.
      for (int i = 0; i < order; ++i)
      {
        int k = i32[rptr+i];
        final int kend = i32[rptr+i+1];
        int jj = 0;
        while (jj < j.length && k < kend)
        {
          if (j[jj] < i64[cof+k]-1)
            jj += 1;
          else if (j[jj] > i64[cof+k]-1)
            k += 1;
          else
          {
            val[offset+jj] = f64[val2+k];
            jj += 1;
            k += 1;
          }
        }
        offset += j.length;
      }
    
      this.task_putaijlist(subi,subj,val,numval);
    }
    // The constants are rewritten only on request.
    if (updbfix)
    {
      final int[] barvarsub = new int[order];
      for (int i = 0; i < order;++i)
        barvarsub[i] = bfixidx;
      final double[] barvarval = new double[order];
      for (int i = 0; i < order; ++i)
        barvarval[i] = f64[bfix+i];
      this.task_putaijlist(idx,barvarsub,barvarval,order);
    }
  }
  
  public void updateObjective(Expression e, Variable v)
  {
    // The objective takes a single scalar expression.
    if (e.getSize() != 1)
    {
      throw new DimensionError("Invalid expression size for objective");
    }

    // numInst gives the stored instances; for a sparse variable (fewer instances than elements)
    // the four-argument inst also yields their positions, which are discarded.
    final int nvar = v.numInst(); 
    long[] nativevar = new long[nvar];
    if (nvar < v.getSize())
    {
      v.inst(0,new long[nvar],0,nativevar);
    }
    else
      v.inst(0,nativevar);
    
    for (int i = 0; i < nvar; ++i)
    {
      // Semidefinite elements carry negative native indexes and cannot be updated here.
      if (nativevar[i] < 0) 
      {
        throw new UnimplementedError("Updating semidefinite terms is currently not possible");
      }
    }

    // Strictly increasing indexes are used as they are; any descent or duplicate takes the sort
    // path.
    boolean inorder = true;
    for (int i = 0; inorder && i < nvar-1; ++i)
      inorder = inorder && nativevar[i] < nativevar[i+1];
    
    int[] sorti;
   
    if (inorder)
    {
      sorti = new int[nvar];
      for (int i = 0; i < nvar; ++i)
        sorti[i] = (int)(nativevar[i]-1);
    }
    else
    {
      long[] s;
      
      {
        long[] tmp1 = new long[nvar];
        for (int i = 0; i < nvar; ++i) tmp1[i] = i;
        s = tmp1;
      }
      
      // Sorts the positions in s by native index, giving the 0-based indexes in ascending order
      // for the merge below.
      CommonTools.argQsort(s, nativevar, null,
                           0L,nvar);
      {
        int[] tmp1 = new int[nvar];
        for (int i = 0; i < nvar; ++i) tmp1[i] = (int)(nativevar[(int)s[i]]-1);
        sorti = tmp1;
      }
      
    }
    double kval[] = new double[sorti.length];

    new ExprDense(new ExprCompress(e)).eval(ws, rs, xs);
    
    final int numout       = ws.popi32();
    ws.popi32(numout); // Ignore
    final int order        = ws.popi32();
    final int numnz        = ws.popi32();
    final int _hassp       = ws.popi32();
    final int rptr         = ws.popi32(1+order);
    final int sp           = ( _hassp != 0 ? ws.popi64(order): 0 );
    final int cof          = ws.popi64(numnz);
    // The constant slice is popped and ignored; only linear coefficients change.
    ws.popf64(order);
    final int val2         = ws.popf64(numnz);
    final int[]  i32       = ws.i32;
    final long[] i64       = ws.i64;
    final double[] f64     = ws.f64;

    {
      // Look up the coefficients of the sorted variables in each row
      int offset = 0;
      // Same merge as in update; variables of v missing from e get coefficient 0, so e = 3 x[2] on
      // v = {x[0],x[2]} sets c to 0 and 3.
      for (int i = 0; i < order; ++i)
      {
        int k = i32[rptr+i];
        final int kend = i32[rptr+i+1];
        int j = 0;
        while (j < sorti.length && k < kend)
        {
          if (sorti[j] < i64[cof+k]-1)
            j += 1;
          else if (sorti[j] > i64[cof+k]-1)
            k += 1;
          else
          {
            kval[offset+j] = f64[val2+k];
            j += 1;
            k += 1;
          }
        }
        offset += sorti.length;
      }
    
      this.task_putclist(sorti,kval);
    }
  }
  
  private void objective_(String objname, ObjectiveSense otype, Expression pe)
  {
    this.task_putobjectivename(objname);
    
    // Fresh local stacks receive the result so the shared rs and ws are left alone; this.xs serves
    // only as scratch.
    WorkStack xs = new WorkStack(),
              rs = new WorkStack();
    ExprDense e = new ExprDense(new ExprCompress(pe));
    e.eval(xs,rs,this.xs);
    
    int[] eval_i32 = xs.i32;
    long[] eval_i64 = xs.i64;
    double[] eval_f64 = xs.f64;

    // Rank then shape; the product of the dimensions must be 1 and the single row must have order
    // 1.
    int nd = xs.popi32();
    int numout = 1;
    for (int i = 0; i < nd; ++i)
    {
      numout *= xs.popi32();
    }

    if (numout != 1)
      throw new LengthError("Invalid expression size for objective");

    int order   = xs.popi32();
    if (order != 1)
      throw new LengthError("Invalid expression for objective");
    // numidx is the number of terms; the row pointer slice is popped and skipped.
    int numidx  = xs.popi32();
    boolean anysp = xs.popi32() != 0;
    xs.popi32(order + 1);
    int i64slice = xs.popi64(numidx);
    int f64slice = xs.popf64(order);
    int f64slice2= xs.popf64(numidx);

    // Count number of affine and semidefinite terms
    int numafe = 0;
    int numbar = 0;
    for (int i = 0; i < numidx; ++i)
    {
      // Negative indexes are semidefinite elements, positive ones linear variables; zero entries
      // count as neither.
      if (eval_i64[i64slice+i] < 0)
      {
        ++numbar;
      }
      else if (eval_i64[i64slice+i] > 0)
        ++numafe;

    }
    int    subj[] = new int[numafe];
    double valj[] = new double[numafe];
    int cntrj     = 0;
    for (int i = 0; i < numidx; ++i)
    {
      if (eval_i64[i64slice+i] > 0)
      {
        subj[cntrj] = (int)(eval_i64[i64slice+i]-1);
        valj[cntrj] = eval_f64[f64slice2+i];
        ++cntrj;
      }
    }
    // The sense flag, the linear terms and the constant go in together; the constant comes from
    // the per-row constant slice.
    this.task_putobjective(otype == ObjectiveSense.Maximize, subj, valj, eval_f64[f64slice]);
    
    if (numbar > 0)
    {
      int    slicek[] = new int[numbar];
      int    slicei[] = new int[numbar];
      int    slicej[] = new int[numbar];
      double slicev[] = new double[numbar];

      // Reads the first numbar entries as the semidefinite ones, relying on those terms leading
      // the row, as putarows also does.
      for (int k = 0,l; k < numbar; ++k)
      {
        // Element l maps to its task matrix and its (i,j) position in the lower triangle.
        l = (int)(-(eval_i64[i64slice+k]+1));
        slicek[k] = this.natbarvar_idx[l];
        slicei[k] = this.natbarvar_i[l];
        slicej[k] = this.natbarvar_j[l];
        slicev[k] = (slicei[k] == slicej[k] ? eval_f64[f64slice2+k] : 0.5*eval_f64[f64slice2+k]); // off-diagonal coefficients are halved
      }
      
      // The symmetric C holds an off-diagonal value at both (i,j) and (j,i), so halving keeps its
      // inner product with X equal to the original coefficient times the element.
      this.task_putbarc(slicek,slicei,slicej,slicev);
    }
  }
  
  /**
   * Constant objectives go through Expr.constTerm; forms without a name use "", and forms without
   * a sense use Minimize.
   */
  public void objective(double v)
  {
    this.objective_("",ObjectiveSense.Minimize,Expr.constTerm(v));
  }
  public void objective(ObjectiveSense osense, double v)
  {
    this.objective_("",osense,Expr.constTerm(v));
  }
  public void objective(ObjectiveSense osense, Expression pe)
  {
    this.objective_("",osense,pe);
  }
  public void objective(String name, double v)
  {
    this.objective_(name,ObjectiveSense.Minimize,Expr.constTerm(v));
  }
  public void objective(String name, ObjectiveSense osense, double v)
  {
    this.objective_(name,osense,Expr.constTerm(v));
  }
  public void objective(String name, ObjectiveSense otype, Expression pe)
  {
    this.objective_(name, otype, pe);
  }

  public Constraint constraint(Expression e, ConeDomain d) { return this.constraint_("",e,d); }
  public Constraint constraint(String name, Expression e, ConeDomain d) 
  { 
    return this.constraint_(name,e,d);
  }
  public Constraint constraint(Expression e, RangeDomain d) { return this.constraint_("",e,d); }
  public Constraint constraint(String name, Expression e, RangeDomain d) { return this.constraint_(name,e,d); }
  public Constraint constraint(Expression e, LinearDomain d) { return this.constraint_("",e,d); }
  public Constraint constraint(String name, Expression e, LinearDomain d) { return this.constraint_(name,e,d); }
  public Constraint constraint(Expression e, LinPSDDomain d) { return this.constraint_("",e,d); }
  public Constraint constraint(String name, Expression e, LinPSDDomain d) { return this.constraint_(name,e,d); }
  public Constraint constraint(Expression e, PSDDomain d) { return this.constraint_("",e,d); }
  public Constraint constraint(String name, Expression e, PSDDomain d) { return this.constraint_(name,e,d); }

  public Variable  variable(LinPSDDomain d) {  return this.variable_("",d.shape,d); }
  public Variable  variable(int n, int m, LinPSDDomain d) {
    // This form builds shape {n,n,m}.
    return this.variable_("",new int[] { n,n,m },d);
  }
  public Variable  variable(int n, LinPSDDomain d) { return this.variable_("",new int[] { n,n },d); }
  public Variable  variable(String name, LinPSDDomain d) { return this.variable_(name,null,d); }
  public Variable  variable(String name, int n, int m, LinPSDDomain d) {
    return this.variable_(name,new int[] { n,n,m },d);
  }
  public Variable variable(String name, int n, LinPSDDomain d) {
    return this.variable_(name,new int[] { n,n },d);
  }
  public Variable  variable(String name, int[] ss, LinPSDDomain d) { return this.variable_(name,ss,d); }

  public Variable  variable(PSDDomain d) { return this.variable_("",d.shape,d); }
  /**
   * Here n is the matrix size and m the count, giving shape {m,n,n} with the matrix axes last.
   */
  public Variable  variable(int n, int m, PSDDomain d) { return this.variable_("",new int[] { m,n,n },d); }
  public Variable  variable(int n, PSDDomain d) { return this.variable_("",new int[] { n,n },d); }
  public Variable  variable(String name, PSDDomain d) { return this.variable_(name,null,d); }
  public Variable  variable(String name, int n, int m, PSDDomain d) {
    return this.variable_(name,new int[] { m,n,n },d);
  }
  public Variable variable (String name, int n, PSDDomain  d) {
    return this.variable_(name,new int[] {n,n},d);
  }
  public Variable  variable(String name, int[] nn, PSDDomain  d) { return this.variable_(name,nn,d); }

  /**
   * A null shape lets the builder take the domain's own shape.
   */
  public Variable  variable(ConeDomain d) { return this.variable_("",null,d); }
  public Variable  variable(RangeDomain d) { return this.ranged_variable("",null,d); }
  public Variable  variable(LinearDomain d) { return this.variable_("",null,d); }
  public Variable  variable(int[] ss, ConeDomain d) { return this.variable_("",ss,d); }
  public Variable  variable(int[] ss, RangeDomain d) { return this.ranged_variable("",ss,d); }
  public Variable  variable(int[] ss, LinearDomain d) { return this.variable_("",ss,d); }
  public Variable  variable(int[] ss) {  return this.variable_("",ss,Domain.unbounded());  }
  public Variable  variable(int n, ConeDomain d) { return this.variable_("",new int[]{n},d); }
  public Variable  variable(int n, RangeDomain d) { return this.ranged_variable("",new int[]{n},d); }
  public Variable  variable(int n, LinearDomain d) { return this.variable_("",new int[]{n},d); }
  public Variable  variable(int n) { return this.variable_("",new int[]{n},Domain.unbounded()); }
  /**
   * No arguments give a scalar: an empty shape and an unbounded domain.
   */
  public Variable  variable() {  return this.variable_("",new int[0],Domain.unbounded());  }
  public Variable  variable(String vname, ConeDomain d) { return this.variable_(vname,null,d); }
  public Variable  variable(String name, RangeDomain d) { return this.ranged_variable(name,null,d); }
  public Variable  variable(String name, LinearDomain d) { return this.variable_(name,null,d); }
  public Variable  variable(String name, int[] ss, ConeDomain d) { return this.variable_(name,ss,d); }
  public Variable  variable(String name, int [] shape, RangeDomain dom) { return this.ranged_variable(name,shape,dom); }
  public Variable  variable(String name, int[] ss, LinearDomain d) { return this.variable_(name,ss,d); }
  public Variable  variable(String name, int[] ss) {  return this.variable_(name,ss,Domain.unbounded()); }
  public Variable  variable(String name, int n, ConeDomain d) { return this.variable_(name,new int[]{n},d); }
  public Variable  variable(String name, int n, RangeDomain dom) { return this.ranged_variable(name,new int[]{n},dom); }
  public Variable  variable(String name, int n, LinearDomain d) { return this.variable_(name,new int[]{n},d); }
  public Variable  variable(String name, int n) { return this.variable_(name,new int[]{n},Domain.unbounded()); }
  public Variable  variable(String vname) {  return this.variable_(vname,new int[0],Domain.unbounded()); }

  private Variable ranged_variable(String varname, int[] shape, RangeDomain domain)
  {
    /* Check for valid name. */
    if (varname.length() > 0 && this.hasVariable(varname))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(varname).a("'").toString());
    
    // An explicit shape wins over the domain's; when both exist they must match.
    final int[] vshape = (shape != null ? shape : domain.shape);
    
    if (domain.shape != null && !Set.match(domain.shape, vshape))
      throw new DimensionError("Mismatching shape and domain");

    int[] _shape = ( vshape == null ? new int[0] : vshape );
    final int vnd = _shape.length;
    // Row-major strides: shape {2,3} gives vacc {3,1}.
    final int[] vacc = new int[vnd];
    if (vnd > 0)
    {
      vacc[vnd-1] = 1;
      for (int i = 1; i < vnd; ++i)
      {
        vacc[vnd-i-1] = vacc[vnd-i]*_shape[vnd-i];
      }
    }
    
    int dim = 1;
    for (int i = 0; i < _shape.length; ++i)
        dim *= _shape[i];

    long[] idx = null;
   
    // Each sparsity tuple becomes a linear index, e.g. (1,2) in shape {2,3} gives 5; a coordinate
    // outside the shape throws.
    if (domain.sparsity != null)
    {
      if (domain.sparsity[0].length != vnd)
        throw new SparseFormatError("Sparsity pattern is not correct");

      idx = new long[domain.sparsity.length];
      
      for (int i = 0; i < domain.sparsity.length; ++i)
      {
        for (int d = 0; d < domain.sparsity[0].length; ++d)
          if (domain.sparsity[i][d] < 0 || domain.sparsity[i][d] >= _shape[d])
            throw new SparseFormatError("Sparsity pattern is not correct");
        
        long tmp = 0;
        for (int d = 0; d < domain.sparsity[0].length; ++d)
           tmp += vacc[d]*domain.sparsity[i][d];
        
        idx[i] = tmp;
      }
    }
        
    // A sparse domain allocates only its listed entries.
    final int _dim = (idx != null ? idx.length : dim);
    double[] lb, ub;
    
    // A scalable domain carries one bound pair that is repeated for every entry; otherwise the
    // domain arrays are used as given.
    if (domain.scalable)
    {
      lb = new double[_dim];
      for (int i = 0; i < lb.length; ++i) lb[i] = domain.lb[0];
      ub = new double[_dim];
      for (int i = 0; i < lb.length; ++i) ub[i] = domain.ub[0];
    }
    else
    {
      lb = domain.lb;
      ub = domain.ub;
    }
    
    {
      final int    varblock = this.natvarmap_alloc(_dim);
      final int[]  varidx   = new int[this.natvarmap.blocksize(varblock)];
      
      this.natvarmap.get(varblock,varidx,0);
      
      // Marks each new native index with its owning block.
      for (int i = 0; i < _dim; ++i)
        natvarmap_idx[varidx[i]] = varblock;
      
      this.task_var_putboundlist_ra(varidx,lb,ub);
      
      final RangedVariable variable = new RangedVariable(this,varname, varblock, _shape, idx, varidx);
      if (domain.cardinal_flag)
      {
        this.task_var_putintlist(varidx);
      }
      this.vars[varblock] = variable;
      if (varname.length() > 0)
        this.var_map.setItem(varname,varblock);

      return variable;
    }  
  }
  
  private Variable variable_(String varname, int[] shape, ConeDomain domain)
  {
    // compute count,nd,shape,acc for the new variable.
    final int[] vshape = (shape != null ? shape : domain.shape);

    if (varname.length() > 0 && this.hasVariable(varname)) 
    { 
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(varname).a("'").toString());
    }
    
    // The cone shape must come from the call or the domain.
    if (vshape == null) 
    {
      throw new DimensionError("Missing shape");
    }
    else if (domain.shape != null)
    {
      if (Set.match(vshape,domain.shape) == false)
        throw new DimensionError("Mismatching shape and domain");
    }

    int nd = vshape.length;
    
    // Rejects an axis beyond the rank; an unset axis means the last one.
    if (domain.getAxis() >= nd)
    {
      throw new DimensionError("Invalid cone dimension");
    }
    final int vaxis = (domain.axisIsSet() ? domain.getAxis() : nd-1);
    final int vnd = nd;
    final int vdim = vshape[vaxis]; // cone dimension
    final int[]  vacc = new int[vshape.length];

    vacc[vacc.length-1] = 1;
    for (int i = 1; i < vshape.length; ++i)
        vacc[vshape.length-i-1] = vacc[vshape.length-i]*vshape[vshape.length-i];
    
    int dim = vshape[0];
    for (int i = 1; i < vshape.length; ++i)
      dim *= vshape[i];
    // Cones run along the axis, one per combination of leading and trailing indexes: shape {2,3,4}
    // along axis 1 gives 2*4 = 8 cones of 3 members.
    int nleading = 1;
    for (int i = 0; i < vaxis; ++i)
        nleading *= vshape[i];
    int ntrailing = 1;
    for (int i = vaxis+1; i < vshape.length; ++i)
      ntrailing *= vshape[i];

    final int   num_cones=nleading*ntrailing;

    // Member counts each cone kind accepts; anything else throws before any allocation.
    if ( (domain.key == QConeKey.InQCone && vdim < 2) ||
         (domain.key == QConeKey.InRotatedQCone && vdim < 3) ||
         (domain.key == QConeKey.InPExpCone && vdim != 3) ||
         (domain.key == QConeKey.InPPowCone && vdim < 2) ||
         (domain.key == QConeKey.InDExpCone && vdim != 3) ||
         (domain.key == QConeKey.InDPowCone && vdim < 2) )
      throw new DimensionError("Invalid size for cone");

    {
      final int               varblock = this.natvarmap_alloc(dim);
      // The cone block is allocated right after the variable block, and the variable block's type
      // records it.
      final int               coneblock = this.natconemap_alloc(num_cones);

      this.natvarmap_type[varblock] = coneblock+6;

      int[]               varidx   = new int[this.natvarmap.blocksize(varblock)];
      this.natvarmap.get(varblock,varidx,0);
      
      int[]               appended_conidx = new int[num_cones];
      
      // All dim native indexes are marked with their block.
      for (int i = 0; i < dim; ++i)
        this.natvarmap_idx[varidx[i]] = varblock;

      /* Define variables but do not type yet */
      
      this.task_var_putboundlist_fr(varidx);

      if (domain.int_flag)
        this.task_var_putintlist(varidx);
      
      final int[] modvaridx;
      // With the cone axis last each cone's members are already consecutive; otherwise they are
      // gathered so cone (i,j) lists its vdim members together. For shape {2,3,4}, axis 1, cone
      // (1,2) takes row-major positions 14, 18, 22.
      if (vaxis >= vnd - 1)
        modvaridx = varidx;
      else
      {
        int[] tmp =  new int[varidx.length];
        for (int i = 0,p = 0; i < nleading; ++i)
          for (int j = 0; j < ntrailing; ++j)
            for (int k = 0; k < vdim; ++k)
            {
              tmp[p++] = varidx[(i*vdim+k)*ntrailing+j];
            }
        modvaridx = tmp;
      }
      this.natconemap.get(coneblock,appended_conidx,0);
      
      this.natconemap_dim[coneblock] = vdim;
      
      if (domain.key == QConeKey.InQCone)
        this.task_put_quadcones(appended_conidx,vdim,num_cones,modvaridx);
      else if (domain.key == QConeKey.InRotatedQCone)
        this.task_put_rquadcones(appended_conidx,vdim,num_cones,modvaridx);
      else if (domain.key == QConeKey.InPExpCone)
        this.task_put_pexpcones(appended_conidx,vdim,num_cones,modvaridx);
      else if (domain.key == QConeKey.InPPowCone)
      {
        double[] alpha = new double[num_cones];
        for (int i = 0; i < num_cones; ++i) alpha[i] = domain.alpha;
        this.task_put_ppowcones(appended_conidx,vdim,num_cones,modvaridx,alpha);
      }
      else if (domain.key == QConeKey.InDExpCone)
        this.task_put_dexpcones(appended_conidx,vdim,num_cones,modvaridx);
      else if (domain.key == QConeKey.InDPowCone)
      {
        double[] alpha = new double[num_cones];
        for (int i = 0; i < num_cones; ++i) alpha[i] = domain.alpha;
        this.task_put_dpowcones(appended_conidx,vdim,num_cones,modvaridx,alpha);
      }

      // Each cone is named by its own index in decimal.
      for (int i = 0; i < appended_conidx.length; ++i)
        this.task_cone_name(appended_conidx[i],
                       new StringBuffer().a(appended_conidx[i]).toString());

      final ConicVariable variable = new ConicVariable(this,varname, varblock, vshape, 
                                                       varidx);
      this.vars[varblock] = variable;
      if (varname.length() > 0)
        this.var_map.setItem(varname,varblock);

      return variable;
    }
  }
  private Variable variable_(String varname, int[] shape, LinearDomain domain)
  {
    if (varname.length() > 0 && this.hasVariable(varname))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(varname).a("'").toString());
    
    final int[] vshape = (shape != null ? shape : domain.shape);
    
    if (domain.shape != null && !Set.match(domain.shape, vshape))
      throw new DimensionError("Mismatching shape and domain");

    int[] _shape = ( vshape == null ? new int[0] : vshape );
    final int vnd = _shape.length;
    final int[] vacc = new int[vnd];
    if (vnd > 0)
    {
      vacc[vnd-1] = 1;
      for (int i = 1; i < vnd; ++i)
      {
        vacc[vnd-i-1] = vacc[vnd-i]*_shape[vnd-i];
      }
    }
    
    int dim = 1;
    for (int i = 0; i < _shape.length; ++i)
        dim *= _shape[i];

    long[] idx = null;
    int[] bndperm = null; // bound i of the sorted pattern is bound bndperm[i] of the domain
    // An empty domain allocates a block of zero variables.
    if (domain.empty)
    {
      idx = new long[0];
    }
    else if (domain.sparsity != null)
    {
      if (domain.sparsity[0].length != vnd)
        throw new SparseFormatError("Sparsity pattern is not correct");

      idx = new long[domain.sparsity.length];
      // All tuples are checked and the error raised after the loop; once one is out of range no
      // further index is built.
      boolean soob = false;
      if (!soob)
        for (int i = 0; i < domain.sparsity.length; ++i)
        {
          for (int d = 0; d < domain.sparsity[0].length; ++d)
            soob = soob || domain.sparsity[i][d] < 0 || domain.sparsity[i][d] >= _shape[d];
          if (!soob)
          {
              long tmp = 0;
              for (int d = 0; d < domain.sparsity[0].length; ++d)
                  tmp += vacc[d]*domain.sparsity[i][d];     
              idx[i] = tmp;
          }
        }

      if (soob)
        throw new SparseFormatError("Sparsity pattern is out of bounds");
      
      // Sort indexes
      {
        // LSD radix sort: a stable counting sort per axis, last axis first, leaves the tuples in
        // lexicographic order.
        int maxd = 0;
        for (int d = 0; d < vnd; ++d)
            if (maxd < _shape[d]) maxd = _shape[d];

        int[] perm  = new int[idx.length], 
              perm2 = new int[idx.length];
        int[] cnt   = new int[maxd+1];
        
        for (int i = 0; i < perm.length; ++i) perm[i] = i;

        for (int d0 = 0; d0 < vnd; ++d0)
        {
          final int d = vnd-d0-1; // to get a lexographical order of the indexes.
          for (int c = 0; c < _shape[d]+1; ++c) cnt[c] = 0;
          // cnt[c+1] counts key c; after the prefix sum cnt[c] is the first slot for key c.
          for (int i = 0; i < idx.length; ++i) cnt[domain.sparsity[i][d]+1] += 1;
          for (int c = 0; c < _shape[d]  ; ++c) cnt[c+1] += cnt[c];
          for (int i = 0; i < idx.length; ++i) 
          {
            int p = perm[i];
            perm2[cnt[domain.sparsity[p][d]]] = p;
            cnt[domain.sparsity[p][d]] += 1;   
          }
          
          int[] t = perm; perm = perm2; perm2 = t;
        }
        
        // Rebuilds the linear indexes in sorted order; bndperm remembers each one's original
        // position. Tuples {(1,0),(0,2)} in shape {2,3} give idx {2,3} and bndperm {1,0}.
        for (int i = 0; i < idx.length; ++i) 
        {
          final int p = perm[i];
          long tmp = 0;
          for (int d = 0; d < vnd; ++d)
            tmp += vacc[d]*domain.sparsity[p][d];
          idx[i] = tmp;
        }     
        bndperm = perm;
      }     
    }
    
    final int _dim = (idx != null ? idx.length : dim);
    final double lb[] = new double[_dim];
    
    // One bound is repeated, a full list is taken in sorted order, and no bound leaves all zeros;
    // any other length throws.
    if (domain.bnd != null)
    {
      if (domain.bnd.length == 1)
        for (int i = 0; i < lb.length; ++i) lb[i] = domain.bnd[0];
      else if (domain.bnd.length == lb.length)
        for (int i = 0; i < lb.length; ++i) lb[i] = domain.bnd[bndperm != null ? bndperm[i] : i];
      else
        throw new DimensionError("Invalid right hand side shape in domain");
    }
    
    // Allocation follows every check, so a bad shape, pattern or bound list leaves no block
    // behind.
    final int varblock = this.natvarmap_alloc(_dim);
    final int[] varidx  = new int[this.natvarmap.blocksize(varblock)];
    this.natvarmap.get(varblock,varidx,0);
    
    for (int i = 0; i < _dim; ++i)
      natvarmap_idx[varidx[i]] = varblock;
    
    // The relation picks the task bound kind; a free variable takes no value, the others use lb as
    // their single bound.
    if (domain.key == RelationKey.IsFree)
    {
      this.task_var_putboundlist_fr(varidx);
      this.natvarmap_type[varblock] = 1;
    }
    
    if (domain.key == RelationKey.LessThan)
    {
      this.task_var_putboundlist_up(varidx,lb);
      this.natvarmap_type[varblock] = 3;
    }
    else if (domain.key == RelationKey.GreaterThan)
    {
      this.task_var_putboundlist_lo(varidx,lb);
      this.natvarmap_type[varblock] = 2;
    }
    else if (domain.key == RelationKey.EqualsTo)
    {
      this.task_var_putboundlist_fx(varidx,lb);
      this.natvarmap_type[varblock] = 5;
    }
    
    LinearVariable variable = new LinearVariable(this,varname, varblock, _shape, idx, varidx);
    if (domain.cardinal_flag)
    {
      this.task_var_putintlist(varidx);
    }
    this.vars[varblock] = variable;
    if (varname.length() > 0)
      this.var_map.setItem(varname,varblock);

    return variable;
  }  
  private Variable variable_(String varname, int[] shape, LinPSDDomain domain)
  {
    if (varname.length() > 0 && this.hasVariable(varname))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(varname).a("'").toString());
    
    final int[] vshape = (shape != null ? shape : domain.shape);
    
    if (vshape == null)
      throw new DimensionError("Missing shape for variable");
    
    if (!Set.match(domain.shape, vshape))
      throw new DimensionError("Mismatching shape and domain");

    final int n    = vshape.length;
    final int conedim = domain.conedim;
    
    // The cone axis must exist in the shape.
    if (conedim < 0 || conedim >= n)
      throw new DimensionError("Invalid cone direction dimension");

    final int dim = vshape[conedim];
    // dim must be a triangular number m(m+1)/2: dim 6 gives sqrt(49) = 7 and m = 3, while dim 5
    // gives m = 2 and fails the check.
    final int m   = (int)((Tools.sqrt( 1+8*dim )-1.0)/2);
    
    if (m*(m+1)/2 != dim)
      throw new DimensionError("Invalid size for semidefinite variable");
    final int numbarvar = vshape[conedim];
    
    // One m by m task matrix per combination of leading and trailing indexes.
    int nleading = 1;
    for (int i = 0; i < conedim; ++i)
      nleading *= vshape[i];
    int ntrailing = 1;
    for (int i = conedim+1; i < vshape.length; ++i)
        ntrailing *= vshape[i];
    final int num_idx = nleading*ntrailing;
    
    final int   len = num_idx*dim;

    final int   barvarblock = this.natbarvarmap_alloc(num_idx,m);

    this.natbarvarmap_get(barvarblock,new int[len]);

    long[] lidx = new long[num_idx*numbarvar];

    // Element (j,jj), jj <= j, of the row-major lower triangle sits at jj*(2m-jj-1)/2+j in the
    // column-major scalarised order.
    for (int p = 0,i = 0; i < nleading; ++i)
      for (int j = 0; j < m; ++j)
        for (int jj = 0; jj <= j; ++jj)
          for (int k = 0; k < ntrailing; ++k)
          {
            // The matrix of slice (i,k) is task variable natbarvarmap_ptr[block] + i*ntrailing +
            // k; for m = 3 element (2,1) sits at offset 1*(6-1-1)/2+2 = 4.
            lidx[p++] = this.natbarvar_ptr[this.natbarvarmap_ptr[barvarblock]+i*ntrailing+k]+( jj*(2*m-jj-1)/2+j);
          }

    LinearPSDVariable variable = new LinearPSDVariable(this,varname, barvarblock, vshape, conedim,lidx);
    // Semidefinite blocks enter the name map as -(block+1), so they never collide with variable
    // blocks, block 0 included.
    this.barvars[barvarblock] = variable;
    if (varname.length() > 0)
      this.var_map.setItem(varname,-(barvarblock+1));

    return variable;
  }
  private
  SymmetricVariable variable_(String varname, int[] shape, PSDDomain domain)
  {
    if (varname.length() > 0 && this.hasVariable(varname))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(varname).a("'").toString());

    final int[] vshape = (shape != null ? shape : domain.shape);
    if (vshape == null)
      throw new DimensionError("Missing shape for variable");

    // A domain without a shape takes the last two axes.
    final int s = domain.axisIsSet ? domain.conedim1 : vshape.length-2;
    final int t = domain.axisIsSet ? domain.conedim2 : vshape.length-1;
    final int n = vshape.length;
    final int dim = vshape[s];

    // Axes are ordered so is < it; equal or out-of-range axes fail the test and throw.
    int is = s, it = t;
    if (s > t)
    { is = t; it = s; }
      
    if (is != it &&
        0 <= is && it < n )
    {
      if (vshape[is] != vshape[it])
        throw new DimensionError("Mismatching shape in cone order dimensions");
      
      // len counts matrices, the product of all axes but the two cone axes: shape {4,3,3} gives 4
      // matrices and 4*6 = 24 elements.
      int len = 1;
      for (int i = 0; i < is; ++i) len *= vshape[i];
      for (int i = is+1; i < it;++i) len *= vshape[i];
      for (int i = it+1; i < n; ++i) len *= vshape[i];
        
      final int numelm = len*dim*(dim+1)/2;
      int    idx = this.natbarvarmap_alloc(len,dim);
      long[] lidx = new long[numelm];
      
      // The block's scalarised elements are consecutive, so lidx is the run starting at its first
      // matrix.
      this.natbarvar_get(idx,lidx);

      PSDVariable variable = new PSDVariable(this,varname, idx, vshape, s, t, lidx);
      this.barvars[idx] = variable;
      if (varname.length() > 0)
        this.var_map.setItem(varname,-(idx+1));

      return variable;
    }
    else
      throw new DimensionError("Invalid cone order dimensions for semidefinite variables");      
  }

  private
  Constraint constraint_(String name, Expression e, RangeDomain dom)
  {
    if (name.length() > 0 && hasConstraint(name)) 
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
    if (dom.cardinal_flag)
      throw new DomainError("Integer domain not allowed in a constraint");

    // Evaluates into rs; pop_expr fills the rs fields read below.
    ExprCompress ec = new ExprCompress(e);
    ExprDense ed = new ExprDense(ec);
    ed.eval(this.rs,this.ws,this.xs);
    this.rs.pop_expr();

    final int[]  i32   = this.rs.i32;
    final long[] i64   = this.rs.i64;
    final double[] f64 = this.rs.f64;
    final int nd      = this.rs.nd;
    final int shape_  = this.rs.shape_base;
    final int nelem   = this.rs.nelem;
    final int nnz     = this.rs.nnz;
    final boolean hassp= this.rs.hassp;
    final int ptr     = this.rs.ptr_base;
    final int sp      = this.rs.nidxs_base;
    final int bfix    = this.rs.bfix_base;
    final int cof     = this.rs.cof_base;

    /* check for correct domain */
    if (dom.shape != null)
    {
      // An explicit domain shape must equal the expression shape axis by axis.
      if (dom.shape.length != nd)
        throw new DimensionError("Mismatching expression and domain");
      for (int i = 0; i < nd; ++i)
        if (dom.shape[i] != i32[shape_+i])
          throw new DimensionError("Mismatching expression and domain");
    }
    
    /* Number of elements in expression */
    int num = 1;
    for (int i = 0; i < nd; ++i) num *= i32[shape_+i];
    final int natconidxs = this.natconmap_alloc(num);
    final int[] nativecon = new int[num];

    this.natconmap.get(natconidxs,nativecon,0);
    
    for (int i = 0; i < num; ++i)
    {
      this.natconmap_idx[nativecon[i]] = natconidxs;
      this.natconmap_slackidx[nativecon[i]] = 0;
    }

    this.natconmap_type[natconidxs] = 4;

    /* First append according to the sparsity structure. */
    this.putarows(nativecon,this.rs,nelem,nnz,ptr,sp,cof,bfix,(int[])null);
    // xs served as scratch during evaluation and is emptied once the rows are written.
    this.xs.clear();

    final double[] clb  = new double[num];
    final double[] cub  = new double[num];
    final double[] efix = this.natconmap_efix;
    final double[] lb   = dom.lb, ub = dom.ub;

    final boolean unbounded = dom.empty;
    final boolean scalable = dom.scalable;

    final int[][] sparsity = dom.sparsity;
    
    // Each row's constant is recorded in natconmap_efix.
    for (int i = 0; i < nelem; ++i) efix[nativecon[i]] = f64[bfix+i];

    // A scalable domain repeats its single pair; a sparse one places pair i at its tuple's
    // row-major position and leaves other rows at 0; an empty one leaves every row at 0; otherwise
    // pairs map one to one.
    if (scalable)
    {
      for (int i = 0; i < num; ++i)
      {
        clb[i] = lb[0];
        cub[i] = ub[0];
      }
    }
    else if (!unbounded)
    {
      if (sparsity != null)
      {
        int[] accdim = new int[nd];
        accdim[nd-1] = 1;
        for (int i = 1; i< nd; ++i) accdim[nd-i-1] = accdim[nd-i]*i32[shape_+nd-i];
        for (int i = 0; i < lb.length; ++i)
        {
          int a = 0;
          for (int k = 0; k < nd; ++k)
            a += accdim[k]*sparsity[i][k];
          clb[a] = lb[i];
          cub[a] = ub[i];
        }
      }
      else
      { 
        for (int i = 0; i < num; ++i) 
        {
          clb[i] = lb[i];
          cub[i] = ub[i];
        }
      }
    }

    /* Setup bounds */
    this.task_con_putboundlist_ra(nativecon,clb,cub);

    /* Setup the constraint object */
    int[] shape = new int[nd];
    for (int i = 0; i < nd; ++i) shape[i] = i32[shape_+i];
    RangedConstraint con = new RangedConstraint(this,name,shape,nativecon);
    this.cons[natconidxs] = con;
    if (name.length() > 0)
      this.con_map.setItem(name,natconidxs);

    return con;
  }
 
  /* Update constraint after change in fixterm */
  protected void update_bfix(int cons_idx[],double[] b2)
  {
    // Writes b2[i] as the coefficient of task column 0 in row cons_idx[i].
    int[] subj = new int[cons_idx.length];
    for (int i = 0; i < subj.length; ++i) subj[i] = 0;

    this.task_putaijlist(cons_idx,subj,b2,cons_idx.length);
  }

  /**
   * Assumes that ptr,nidxs,cof,bfix are results of a Denseexpression evaluation.
   */
  private
  void putarows(int subi[], WorkStack rs, int nelem, int nnz, int ptr, int nidxs, int cof, int bfix, int[] cidx)
  {
    // Writes each row as its constant on the fixed 1.0 variable, its linear terms and, with cidx,
    // -1 on slack cidx[i]; semidefinite terms go in as symmetric matrices per row. Fixed at 0, a
    // conic row 2 + 3x - s = 0 forces s = 3x + 2.
    final int[]    i32 = rs.i32;
    final long[]   i64 = rs.i64;
    final double[] f64 = rs.f64;

    // Count semidefinite terms and linear nonzeros
    int nbarvar = 0, numbarnz = 0, nnznl = 0;
    // Counts the leading negative entries of each row, grouped by task matrix: each run of
    // consecutive elements from one matrix is one group, and the entries after the leading run
    // count as linear.
    for (int i = 0; i < nelem; ++i)
    {
      final int e0 = i32[ptr+i], e1 = i32[ptr+i+1];
      int e = e0;
      for (; e < e1 && i64[nidxs+e] < 0;)
      {
        final int bi = natbarvar_idx[(int)(-(i64[nidxs+e]+1))];
        ++e;
        for (; e < e1 && i64[nidxs+e] < 0 && bi == natbarvar_idx[(int)(-(i64[nidxs+e]+1))];)
        {
          e += 1;
        }
        ++nbarvar;
      }
      numbarnz += e-e0;
      nnznl    += e1-e;
    }

    // Room for the linear entries plus one constant per row, and one slack per row when cidx is
    // given.
    int num = nnznl+nelem;
    if (cidx != null)
      num += nelem;
    final int siz = subi.length;
   
    final long[] aptr = new long[siz+1];
    final int[] asub  = new int[num];
    final double[] acof = new double[num];

    if (cidx != null)
    {
      for (int i = 0,j = 0,ii; i < nelem; ++i)
      {
        ii = 0;
        asub[j+ii] = bfixidx;
        acof[j+ii] = f64[bfix+i];
        ++ii;
        {
          final int e0 = i32[ptr+i], e1 = i32[ptr+i+1];
          for (int e = e0; e < e1; ++e)
          {
            if (i64[nidxs+e] > 0)
            {
              asub[j+ii] = (int)(i64[nidxs+e]-1);
              acof[j+ii] = f64[cof+e];
              ++ii;
            }
          }
        }
        final int sbi = cidx[i];
          
        asub[j+ii] = sbi;
        acof[j+ii] = -1;
        ++ii;

        // Row pointers are running sums of entries actually written; only positive indexes enter,
        // so zero entries are dropped.
        aptr[i+1] = aptr[i]+ii;
        j += ii;
      }
    }
    else
    {
      for (int i = 0,j = 0,ii; i < nelem; ++i)
      {
        ii = 0;
        asub[j+ii] = bfixidx;
        acof[j+ii] = f64[bfix+i];
        ++ii;
        {
          final int e0 = i32[ptr+i], e1 = i32[ptr+i+1];
          for (int e = e0; e < e1; ++e)
          {
            if (i64[nidxs+e] > 0)
            {
              asub[j+ii] = (int)(i64[nidxs+e]-1);
              acof[j+ii] = f64[cof+e];
              ++ii;
            }
          }
        }

        aptr[i+1] = aptr[i]+ii;
        j += ii;
      }
    }

    this.task_putarowlist(subi,aptr,asub,acof);

    // Semidefinite part, built only when some row has such terms.
    if (nbarvar > 0)
    {
      final long[] barptr   = new long[siz+1];
      final int[] barsubj   = new int[nbarvar];
      final int[] bardim    = new int[nbarvar];
      final long[] barnnz   = new long[nbarvar];
      final int[] barsubk   = new int[numbarnz];
      final int[] barsubl   = new int[numbarnz];
      final double[] barval = new double[numbarnz];
      
      for (int i = 0,nbj = 0,nbnzj = 0; i < siz; ++i)
      {
        final int e0 = i32[ptr+i], e1 = i32[ptr+i+1];
        
        int k = e0;
        while (k < e1 && i64[nidxs+k] < 0)
        {
          final int k0 = k;
          final int bi = natbarvar_idx[(int)(-(i64[nidxs+k]+1))];
          for (; k < e1 && i64[nidxs+k] < 0 && natbarvar_idx[(int)(-(i64[nidxs+k]+1))] == bi; ++k)
          {
            barsubk[nbnzj] = natbarvar_i[(int)(-(i64[nidxs+k]+1))];
            barsubl[nbnzj] = natbarvar_j[(int)(-(i64[nidxs+k]+1))];
            // Off-diagonal coefficients are halved for the symmetric matrix, as in objective_.
            if (barsubk[nbnzj] == barsubl[nbnzj])
              barval[nbnzj] = f64[cof+k];
            else
              barval[nbnzj] = 0.5* f64[cof+k];
            ++nbnzj;
          }
          barsubj[nbj] = bi;
          bardim[nbj]  = natbarvar_dim[bi];
          barnnz[nbj]  = k-k0;
          ++nbj;
        }
       
        // barptr[i+1] is the running count of matrix groups, giving each row its slice of barsubj.
        barptr[i+1] = nbj;
      }
      
      // task_appendsymmatlist returns one matrix index per group, in the order of barsubj.
      this.task_putbararowlist(subi,barptr,barsubj,this.task_appendsymmatlist(bardim,barnnz,barsubk,barsubl,barval));
    }
  }
  
  private
  Constraint constraint_(String name, Expression expr, PSDDomain psd)
  {
    if (name.length() > 0 && hasConstraint(name)) 
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    final int[] shape = expr.getShape();
    
    if (psd.shape != null && !Set.match(shape,psd.shape))
      throw new DimensionError("Mismatching expression and domain");
    
    boolean inorder;
    int conedim1, conedim2;
    // Cone axes are sorted into conedim1 < conedim2; inorder remembers whether the domain gave
    // them that way.
    if (psd.axisIsSet)
    {
      inorder  = psd.conedim1 < psd.conedim2;
      conedim1 = inorder ? psd.conedim1 : psd.conedim2;
      conedim2 = inorder ? psd.conedim2 : psd.conedim1;
    }
    else
    {
      inorder  = true;
      conedim1 = shape.length-2;
      conedim2 = shape.length-1;
    }
    
    if (conedim2 >= shape.length || shape[conedim1] != shape[conedim2])
      throw new DimensionError("Mismatching expression and domain");

    // IsSymPSD symmetrizes the expression first; the tril node then keeps only the lower triangle,
    // with the axes passed in the domain's order.
    final ExprDenseTril tril =  new ExprDenseTril(inorder ? conedim1 : conedim2, inorder ? conedim2 : conedim1,
                                                  ( psd.key == PSDKey.IsSymPSD ? 
                                                    new ExprSymmetrize(conedim1,conedim2,expr) : expr) );

    ExprCompress comp = new ExprCompress(tril);
    // Compressed but not densified; a result without its sparsity slice is rejected below.
    comp.eval(rs,ws,xs);

    final int[] i32 = rs.i32;
    final long[] i64= rs.i64;
    final double[] f64 = rs.f64;

    final int nd = rs.popi32();
    final int[] eshape = new int[nd];
    rs.popi32(nd,eshape,0);
    final int nelem   = rs.popi32();
    final int nnz     = rs.popi32();
    final boolean sparse = rs.popi32() != 0;
    final int ptr_base  = rs.popi32(nelem+1);
    final int nidxs_base= sparse ? rs.popi64(nelem) : -99999;
    final int idx_base  = rs.popi64(nnz);
    final int bfix_base = rs.popf64(nelem);
    final int cof_base  = rs.popf64(nnz);
    final int dim = eshape[conedim2];
    // One row per triangle element per slice: a {4,3,3} expression gives 4*6 = 24 rows.
    int num_elem = dim*(dim+1)/2;
    for (int i = 0; i < nd; ++i)
      if (i != conedim1 && i != conedim2)
          num_elem = num_elem*eshape[i];
    
    final int natconidxs = this.natconmap_alloc(num_elem);
    final int[] nativecon = new int[num_elem];
    this.natconmap.get(natconidxs,nativecon,0);
    
    this.putarows(nativecon,rs,nelem,nnz,ptr_base,idx_base,cof_base,bfix_base,(int[])null);
    this.xs.clear();
    /* Now append psd barvar and link it to the constraint rows */
    
    int[] accdim = new int[] {1,1,1,1,1};
    // accdim splits the shape into five factors: axes before conedim1, conedim1, axes between,
    // conedim2, axes after.
    for (int i = 0; i < conedim1; ++i) accdim[0] *= eshape[i];
    accdim[1] = eshape[conedim1];
    for (int i = conedim1+1; i < conedim2; ++i) accdim[2] *= eshape[i];
    accdim[3] = eshape[conedim2];
    for (int i = conedim2+1; i < nd; ++i) accdim[4] *= eshape[i];

    int[] acc = new int[5];
    acc[4] = 1;
    for (int i = 1;i < acc.length; ++i) acc[5-i-1] = acc[5-i]*accdim[5-i];

    final double[] bnd = new double[num_elem];
    if (nidxs_base < 0)
      throw new UnexpectedError("Unexpected case!");

    // Every row is fixed at 0, which equates the expression element with the matching slack matrix
    // element.
    for (int i = 0; i < nelem; ++i)
    {
      this.natconmap_blockid[nativecon[i]] = natconidxs;
      this.natconmap_efix[nativecon[i]] = f64[bfix_base+i];
      this.natconmap_lb[nativecon[i]] = 0.0;
      this.natconmap_ub[nativecon[i]] = 0.0;
      bnd[i] = 0.0;
    }
    this.task_con_putboundlist_fx(nativecon,bnd);

    // One task matrix per slice, sized by the cone dimension.
    final int numbarvar = accdim[0]*accdim[2]*accdim[4];
    final int bardim    = accdim[1];
    final int barvarblock = this.natbarvarmap_alloc(numbarvar,bardim);
    final int[] barvaridx = new int[numbarvar];
    this.natbarvarmap_get(barvarblock,barvaridx);

    final int numtril = bardim*(bardim+1)/2;
    int[] barsubdim = new int[numtril];
    for (int i = 0; i < numtril; ++i) barsubdim[i] = bardim;
    long[] barsubnz = new long[numtril];
    for (int i = 0; i < numtril; ++i) barsubnz[i] = 1;
    int[] barsubi = new int[numtril];
    int[] barsubj = new int[numtril];
    double[] barsubv = new double[numtril];
    // Each matrix selects one triangle element, -1 on the diagonal and -0.5 off it, so its inner
    // product with X is minus that element. For bardim 2 the values are {-1,-0.5,-1} for
    // (0,0),(1,0),(1,1).
    for (int i = 0; i < numtril; ++i) barsubv[i] = -0.5;
    // c*(c+1)/2-1 is the row-major position of diagonal entry c-1: 0, 2, 5, ...
    for (int c = 1; c < bardim+1; ++c) barsubv[c*(c+1)/2-1] = -1.0;

    for (int i = 0,cntr = 0; i < bardim; ++i)
      for (int j = 0; j <= i; ++j)
      {
        barsubi[cntr] = i;
        barsubj[cntr] = j;
        ++cntr;
      }

    long[] mats = this.task_appendsymmatlist(barsubdim,barsubnz,barsubi,barsubj,barsubv);

    final int[] barj = new int[num_elem];
    final long[] matidx = new long[num_elem];
    int p = 0;
    // Rows follow the tril order; each gets the matrix of its (i,j) element, the task variable of
    // its slice and a slack index -(element+1) in column-major scalarised order. With the axes
    // given reversed, i and j swap roles.
    if (inorder)
    {
      for (int i0 = 0; i0 < accdim[0]; ++i0)
        for (int i = 0; i < accdim[1]; ++i)
          for (int i2 = 0; i2 < accdim[2]; ++i2)
            for (int j = 0; j <= i; ++j)
              for (int k = 0; k < accdim[4]; ++k)
              {
                matidx[p] = mats[i*(i+1)/2+j];
                barj[p]   = barvaridx[(i0*accdim[2]+i2)*accdim[4]+k];
                this.natconmap_slackidx[nativecon[p]] = -(this.natbarvar_ptr[barj[p]] + j*(2*accdim[1]-j-1)/2 + i) - 1L;
                ++p;
              }
    }
    else
    {
      for (int i0 = 0; i0 < accdim[0]; ++i0)
        for (int i = 0; i < accdim[1]; ++i)
          for (int i2 = 0; i2 < accdim[2]; ++i2)
            for (int j = i; j < accdim[1]; ++j)
              for (int k = 0; k < accdim[4]; ++k)
              {
                matidx[p] = mats[j*(j+1)/2+i];
                barj[p]   = barvaridx[(i0*accdim[2]+i2)*accdim[4]+k];
                this.natconmap_slackidx[nativecon[p]] = -(this.natbarvar_ptr[barj[p]] + i*(2*accdim[1]-i-1)/2 + j) - 1L;
                ++p;
              }
    }

    this.task_putbaraijlist(nativecon,barj,matidx);
    // The negative type -(block+1) ties the constraint block to its semidefinite block.
    this.natconmap_type[natconidxs] = -(barvarblock+1);

    long[] slackidx = new long[num_elem];
    for (int i = 0; i < num_elem; ++i) slackidx[i] = this.natconmap_slackidx[nativecon[i]];

    PSDConstraint _con = new PSDConstraint(this,name,natconidxs,eshape,inorder ? conedim1 : conedim2,inorder ? conedim2 : conedim1,slackidx,nativecon);
    this.cons[natconidxs] = _con;
    if (name.length() > 0)
      this.con_map.setItem(name,natconidxs);

    return _con;
  }
  
  private 
  Constraint constraint_(String name, Expression expr, LinPSDDomain psd)
  {
    if (name.length() > 0 && hasConstraint(name)) 
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    if (name.length() > 0 && hasConstraint(name))
        throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    // Dense evaluation into rs; the pops below read rank, shape, element and nonzero counts, the
    // sparsity flag, row pointers, indexes, constants and coefficients.
    ExprDense exprt = new ExprDense(new ExprCompress(expr));
    
    exprt.eval(rs,ws,xs);

    final int[] i32 = rs.i32;
    final long[] i64 = rs.i64;
    final double[] f64  = rs.f64;
    final int numout   = rs.popi32();
    final int[] shape2 = new int[numout];
    rs.popi32(numout,shape2,0);
    final int nelem    = rs.popi32();
    final int nnz      = rs.popi32();
    final boolean sparse = rs.popi32() != 0;
    final int ptr      = rs.popi32(1+nelem);
    final int nidxs    = rs.popi64(nnz);
    final int bfix     = rs.popf64(nelem);
    final int cof      = rs.popf64(nnz);

    if (psd.shape != null && !Set.match(shape2,psd.shape))
      throw new DimensionError("Mismatching expression and domain");

    int num_elem = 1;
    for (int i = 0; i < numout; ++i) num_elem *= shape2[i];
    final int n    = psd.conedim;

    final int dim = shape2[n];
    // Same triangular-number test as for linear-semidefinite variables.
    final int m   = (int)((Tools.sqrt( 1+8*dim )-1.0)/2);
    
    if (m*(m+1)/2 != dim)
        throw new DimensionError("Invalid size for semidefinite variable");
    int nleading = 1;
    for (int i = 0; i < n; ++i) nleading *= shape2[i];
    
    int ntrailing = 1;
    for (int i = n+1; i < numout; ++i) ntrailing *= shape2[i];
    // One m by m task matrix per slice along the cone axis.
    final int   numjslice = nleading*ntrailing;

    final int conidx = this.natconmap_alloc(num_elem);
    final int[] cons_idx = new int[num_elem];
    this.natconmap.get(conidx,cons_idx,0);

    this.putarows(cons_idx,rs,nelem,nnz,ptr,nidxs,cof,bfix,(int[])null);

    final int barvarblock = this.natbarvarmap_alloc(numjslice,m);
    this.natbarvarmap_get(barvarblock,new int[numjslice]);
  
    // No variable object stands for these matrices; the slot stays null.
    this.barvars[barvarblock] = null;

    final int nbarsub = dim*nleading*ntrailing;
    
    // One selector matrix per triangle element, -1 on diagonals and -0.5 off them, so a row fixed
    // at 0 reads expression minus element.
    final int[] symdims   = new int[dim];
    for (int i = 0; i < dim; ++i) symdims[i] = m;
    final long[] symnz    = new long[dim];
    for (int i = 0; i < dim; ++i) symnz[i] = 1;
    final double[] symval = new double[dim];
    for (int i = 0; i < dim; ++i) symval[i] = -0.5;
    for (int i = 1; i < m+1; ++i)
        symval[i*(i+1)/2-1] = -1.0;
    
    final int[] symsubi = new int[dim];
    final int[] symsubj = new int[dim];
    final int[] barj    = new int[nbarsub];
    // One matrix per triangle element e = (k,l); row p reads element e of task barvar barj[p].
    for (int p = 0,i = 0; i < nleading; ++i)
      for (int k = 0, e = 0; k < m; ++k)
        for (int l = 0; l <= k; ++l, ++e)
          for (int t = 0; t < ntrailing; ++t)
          {
            barj[p]    = this.natbarvarmap_ptr[barvarblock]+i*ntrailing+t;
            symsubi[e] = k;
            symsubj[e] = l;
            // Element (k,l) of slice (i,t) lies l*(2m-l-1)/2+k past that matrix's first scalarised
            // element.
            this.natconmap_slackidx[cons_idx[p]] = -(this.natbarvar_ptr[barj[p]] + l*(2*m-l-1)/2 + k) - 1L;
            ++p;
          }

    this.natconmap_type[conidx] = -(barvarblock+1);

    for (int i = 0; i < num_elem; ++i)
    {
      this.natconmap_blockid[cons_idx[i]] = conidx;
      // Here natconmap_idx holds the row's position inside the block.
      this.natconmap_idx[cons_idx[i]] = i;
      this.natconmap_efix[cons_idx[i]] = f64[bfix+i];
      this.natconmap_lb[cons_idx[i]] = 0.0;
      this.natconmap_ub[cons_idx[i]] = 0.0;
    }

    final long[] mats = this.task_appendsymmatlist(symdims,symnz,symsubi,symsubj,symval);
    final long[] matidx = new long[nbarsub];
    // Row p belongs to triangle element (p/ntrailing) % dim: with ntrailing 2 and dim 3, row 5
    // uses matrix 2 and row 7 matrix 0.
    for (int p = 0; p < nbarsub; ++p) matidx[p] = mats[(p/ntrailing)%dim];
    this.task_putbaraijlist(cons_idx,barj,matidx);
    
    {
      double[] val2 = new double[num_elem];
      
      // val2 is all zero, so every row is fixed at 0.
      this.task_con_putboundlist_fx(cons_idx,val2);

      final long[] slackidx = new long[num_elem];
      for (int i = 0; i < num_elem; ++i) slackidx[i] = this.natconmap_slackidx[cons_idx[i]];

      final LinearPSDConstraint     con           = new LinearPSDConstraint(this,name,conidx,shape2, n,cons_idx,slackidx);
      this.cons[conidx] = con;
      if (name.length() > 0)
        this.con_map.setItem(name,conidx);

      return con;
    }
  } 

  private
  Constraint constraint_(String name, Expression e, ConeDomain d)
  {
    if (name.length() > 0 && hasConstraint(name)) 
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    if (name.length() > 0 && hasConstraint(name)) 
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
    // Cone domains cannot be integer in a constraint.
    if (d.int_flag)
      throw new DomainError("Integer domain not allowed in a constraint");

    ExprCompress ec = new ExprCompress(e);
    ExprDense ed = new ExprDense(ec);
      
    ed.eval(rs,ws,xs);

    rs.pop_expr();

    final int[]     i32       = rs.i32;
    final long[]    i64       = rs.i64;
    final double[]  f64       = rs.f64;
 
    final int       inst_nd   = rs.nd;
    final int       shape_    = rs.shape_base; 
    final int       inst_num  = rs.nelem;
    final int       inst_nelm = rs.nnz;
    final boolean   spars     = rs.hassp;
    final int       inst_ptr  = rs.ptr_base;
    final int       inst_idxs = rs.nidxs_base;
    final int       bfix      = rs.bfix_base;
    final int       inst_vals = rs.cof_base;

    final int inst_shape_[] = new int[inst_nd];
    for (int i = 0; i < inst_nd; ++i)
      inst_shape_[i] = i32[shape_+i];
      
    if (d.shape != null && !Set.match(inst_shape_, d.shape))
    {
      throw new DimensionError("Mismatching expression and domain");
    }
    // The default cone axis is the last one.
    int axis = (d.axisIsSet() ? d.getAxis() : inst_nd -1);
    final int vdim = inst_shape_[axis];

    int trailing = 1;
    int leading  = 1;
    int num_elem = 1;
    for (int i = 0; i < inst_nd; ++i)
      num_elem *= inst_shape_[i];
    for (int i = 0; i < axis; ++i)
      leading *= inst_shape_[i];
    for (int i = axis+1; i < inst_nd; ++i)
      trailing *= inst_shape_[i];

    // One cone per leading/trailing pair, as in the conic variable builder.
    final int num_cone = leading*trailing;

    if (d.key == QConeKey.InQCone && vdim < 2)
      throw new DimensionError(new StringBuffer().a("Invalid size (").a(vdim).
                               a(") for quadratic cone").toString());
    else if (d.key == QConeKey.InRotatedQCone && vdim < 3)
      throw new DimensionError(new StringBuffer().a("Invalid size (").a(vdim).
                               a(") for rotated quadratic cone").toString());
    else if (d.key == QConeKey.InPExpCone && vdim != 3)
      throw new DimensionError(new StringBuffer().a("Invalid size (").a(vdim).
                               a(") for exponential cone").toString());
    else if (d.key == QConeKey.InPPowCone && vdim < 2)
      throw new DimensionError(new StringBuffer().a("Invalid size (").a(vdim).
                               a(") for power cone").toString());
    else if (d.key == QConeKey.InDExpCone && vdim != 3)
      throw new DimensionError(new StringBuffer().a("Invalid size (").a(vdim).
                               a(") for dual exponential cone").toString());

    else if (d.key == QConeKey.InDPowCone && vdim < 2)
      throw new DimensionError(new StringBuffer().a("Invalid size (").a(vdim).
                               a(") for dual power cone").toString());

    // A slack variable per expression element carries the cone; the rows then tie each slack to
    // its element.
    int natvaridx = this.natvarmap_alloc(num_elem);
    int [] varidx = new int[num_elem];
    this.natvarmap.get(natvaridx,varidx,0);

    final int                                 coneblock = this.natconemap_alloc(num_cone);
    
    for (int k = 0; k < num_elem; ++k)
    {
      this.natvarmap_idx[varidx[k]] = natvaridx;
    }
    
    this.task_var_putboundlist_fr(varidx);

    // Same gathering as for conic variables, so each cone's slacks are consecutive.
    final int[] modvaridx;
    if (axis >= inst_shape_.length-1)
      modvaridx = varidx;
    else
    {
      modvaridx = new int[varidx.length];
      for (int i = 0,j = 0; i < leading; ++i)
        for (int t = 0; t < trailing; ++t)
          for (int k = 0; k < vdim; ++k)
          {
            modvaridx[j++] = varidx[(i*vdim+k)*trailing+t];
          }
    }
    final int[]                               nativecon           = new int[num_cone];
    this.natconemap.get(coneblock,nativecon,0);
   
    this.natconemap_dim[coneblock] = vdim;
    
    if (d.key == QConeKey.InQCone)
      this.task_put_quadcones( nativecon,vdim,num_cone,modvaridx);
    else if (d.key == QConeKey.InRotatedQCone)
      this.task_put_rquadcones( nativecon,vdim,num_cone,modvaridx);
    else if (d.key == QConeKey.InPExpCone)
      this.task_put_pexpcones( nativecon,vdim,num_cone,modvaridx);
    else if (d.key == QConeKey.InPPowCone)
    {
      double[] alpha = new double[num_cone];
      for (int i = 0; i < num_cone; ++i) alpha[i] = d.alpha;
      this.task_put_ppowcones( nativecon,vdim,num_cone,modvaridx,alpha);
    }
    else if (d.key == QConeKey.InDExpCone)
      this.task_put_dexpcones( nativecon,vdim,num_cone,modvaridx);
    else if (d.key == QConeKey.InDPowCone)
    {
      double[] alpha = new double[num_cone];
      for (int i = 0; i < num_cone; ++i) alpha[i] = d.alpha;
      this.task_put_dpowcones( nativecon,vdim,num_cone,modvaridx,alpha);
    }
    else
      throw new UnexpectedError("Internal error: Invalid cone type");
    // The slack block gets no variable object.
    this.vars[natvaridx] = null;

    double[]  bnd            = new double[num_elem];
    int natconidxs = this.natconmap_alloc(num_elem);
    final int[]    nativeconset   = new int[num_elem];
    this.natconmap.get(natconidxs,nativeconset,0);
    // The constraint block's type points at the slack variable block.
    this.natconmap_type[natconidxs] = natvaridx+6;
    
    for (int i = 0; i < num_elem; ++i) 
      this.natconmap_efix[nativeconset[i]] = f64[bfix+i];
    for (int i = 0; i < num_elem; ++i) this.natconmap_lb[nativeconset[i]] = 0;
    for (int i = 0; i < num_elem; ++i) this.natconmap_ub[nativeconset[i]] = 0;
    // 1-based link to the slack, read by getConstraintValues and by update.
    for (int i = 0; i < num_elem; ++i) this.natconmap_slackidx[nativeconset[i]] = varidx[i]+1;
    for (int i = 0; i < num_elem; ++i) this.natconmap_blockid[nativeconset[i]] = natconidxs;
    for (int i = 0; i < num_elem; ++i) this.natconmap_idx[nativeconset[i]] = i;
     
    // Rows are fixed at 0 before putarows writes expression minus slack, so each slack equals its
    // element.
    this.task_con_putboundlist_fx(nativeconset,bnd);

    this.putarows(nativeconset,rs,inst_num,inst_nelm,inst_ptr,inst_idxs,inst_vals,bfix,varidx);
    
    final ConicConstraint   con        = new ConicConstraint(this,name,d,inst_shape_,natconidxs,nativeconset,varidx);
    this.cons[natconidxs] = con;
    if (name.length() > 0)
      this.con_map.setItem(name,natconidxs);

    return con;
  }

  private
  Constraint constraint_(String name, Expression e, LinearDomain dom)
  {
    if (name.length() > 0 && hasConstraint(name)) 
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    if (dom.cardinal_flag)
      throw new DomainError("Integer domain not allowed in a constraint");
    ExprCompress ec = new ExprCompress(e);
    ExprDense ed = new ExprDense(ec);
    
    ed.eval(this.rs,this.ws,this.xs);
    this.rs.pop_expr();

    final int[] i32 = this.rs.i32;
    final long[] i64 = this.rs.i64;
    final double[] f64 = rs.f64;
    final int nd      = this.rs.nd;
    final int shape_  = this.rs.shape_base;
    final int nelem   = this.rs.nelem;
    final int nnz     = this.rs.nnz;
    final boolean hassp= this.rs.hassp;
    final int ptr     = this.rs.ptr_base;
    final int sp      = this.rs.nidxs_base;
    final int bfix    = this.rs.bfix_base;
    final int cof     = this.rs.cof_base;

    /* check for correct domain */
    final int[] shape = new int[nd];
    for (int i = 0; i < nd; ++i) shape[i] = i32[shape_+i];
    if (dom.shape != null && !Set.match(shape,dom.shape))
      throw new DimensionError("Mismatching expression and domain");

    int num = 1;
    for (int i = 0; i < nd; ++i) num *= shape[i];
    final int natconidxs = this.natconmap_alloc(num);
    final int[] nativecon = new int[num];

    this.natconmap.get(natconidxs,nativecon,0);

    this.putarows(nativecon,this.rs,nelem,nnz,ptr,sp,cof,bfix,(int[])null);

    /* Put lower range  */
    final int[][] ss = dom.sparsity;
    final boolean nonz = dom.empty;
    final double[] bnd = dom.bnd;
    final boolean null_range = (bnd == null);
    final boolean scalable_range = dom.scalable;

    final double[] efix = this.natconmap_efix;
    final double[] lb   = this.natconmap_lb;
    final double[] ub   = this.natconmap_ub;
    
    for (int i = 0; i < nelem; ++i) efix[nativecon[i]] = f64[bfix+i];

    // lb and ub receive the same value: a null bnd gives 0, a scalable domain repeats bnd[0], a
    // sparse domain places bnd[i] at its tuple's row-major row, and a dense bnd maps one to one.
    if (null_range)
      for (int i = 0; i < nelem; ++i) 
      {
        lb[nativecon[i]] = 0;
        ub[nativecon[i]] = 0;
      }
    else if (scalable_range)
      for (int i = 0; i < nelem;++i)
      {
        lb[nativecon[i]] = bnd[0];
        ub[nativecon[i]] = bnd[0];
      }
    else if (ss != null)
    {
      final int[] accdim = new int[nd];
      accdim[nd-1] = 1;
      for (int i = 1; i < nd; ++i)
          accdim[nd-i-1] = accdim[nd-i]*shape[nd-i];
      for (int i = 0; i < ss.length; ++i)
      {
        int acci = 0;
        for (int k = 0; k < nd; ++k)
            acci += accdim[k]*ss[i][k];
        lb[nativecon[acci]] = bnd[i];
        ub[nativecon[acci]] = bnd[i];
      }
    }
    else if (nonz)
    {
      final int[] accdim = new int[nd];
      accdim[nd-1] = 1;
      for (int i = 1; i < nd; ++i)
          accdim[nd-i-1] = accdim[nd-i]*shape[nd-i];
      for (int i = 0; i < ss.length; ++i)
      {
        int acci = 0;
        for (int k = 0; k < nd; ++k)
            acci += accdim[k]*ss[i][k];
        lb[nativecon[acci]] = 0;
        ub[nativecon[acci]] = 0;
      }
    }
    else
      for (int i = 0; i < nelem; ++i)
      {
        lb[nativecon[i]] = bnd[i];
        ub[nativecon[i]] = bnd[i];
      }

    /* Put the bounds in the task now */
    double[] lb2 = new double[nativecon.length];
    // Only lb is sent; for LessThan it becomes the upper bound, so e <= 4 stores 4 and puts upper
    // bound 4 on each row.
    for (int i = 0; i < lb2.length; ++i) lb2[i] = lb[nativecon[i]];

    for (int i = 0; i < num; ++i) 
    {
      natconmap_idx[nativecon[i]] = natconidxs;
      natconmap_slackidx[nativecon[i]] = 0;
    }

    // The relation selects the task bound kind and the block's type code.
    if (dom.key == RelationKey.IsFree)
    {
      this.natconmap_type[natconidxs] = 1;
      this.task_con_putboundlist_fr(nativecon);
    }
    if (dom.key == RelationKey.LessThan)
    {
      this.natconmap_type[natconidxs] = 3;
      this.task_con_putboundlist_up(nativecon,lb2);
    }
    else if (dom.key == RelationKey.GreaterThan)
    {
      this.natconmap_type[natconidxs] = 2;
      this.task_con_putboundlist_lo(nativecon,lb2);
    }
    else if (dom.key == RelationKey.EqualsTo)
    {
      this.natconmap_type[natconidxs] = 5;
      this.task_con_putboundlist_fx(nativecon,lb2);
    }
    
    /* Setup the constraint object */
    LinearConstraint con            = new LinearConstraint(this,name, natconidxs, shape, nativecon);
    this.cons[natconidxs] = con;
    if (name.length() > 0)
      this.con_map.setItem(name,natconidxs);

    return con;
  }
  
  public static String getVersion()
  {
    return BaseModel.env_getversion();
  }
  
  public boolean hasConstraint(String name)
  {
    return this.con_map.hasItem(name);
  }
  
  public boolean hasVariable(String name)
  {
    return this.var_map.hasItem(name);
  }
  
  public Constraint  getConstraint(int i)
  { 
    // i is a constraint block index; unused slots give null.
    return this.cons[i];
  }
  
  public Constraint  getConstraint(String str)
  { 
    return ( this.con_map.hasItem(str) ? this.cons[this.con_map.getItem(str)] : null );
  }
  /**
   * i is a variable block index; conic slack blocks and unused slots give null.
   */
  public Variable  getVariable(int i)
  {
    return this.vars[i];
  }
  public Variable  getVariable(String str)
  {
    if (this.var_map.hasItem(str))
    {
      // Negative map entries name semidefinite blocks: -3 gives barvars[2].
      int idx = this.var_map.getItem(str);
      if (idx < 0)
        return this.barvars[-(idx+1)];
      else
        return this.vars[idx];
    }
    else
      return null;
  }
  public String getName()
  {
    return model_name;
  }

  @Override
  public Model clone()
  {
    // Goes through the copy constructor.
    return new Model(this);
  }
}
