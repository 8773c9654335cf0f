/*
 * Records a constraint that keeps linear expressions in a positive semi-definite cone, storing its
 * id, cone dimension, shape and native and slack index arrays. Clones share these arrays with the
 * source.
 */
package privelix.fusion;

/**
 * <p>
 * A constraint requiring linear expressions to lie in a positive
 * semi-definite cone.
 */
public class LinearPSDConstraint extends ModelConstraint {

	private long[] slackidxs;
	private int conedim;
	private int[] shape;
	private int conid;
	
	private int[] nativeidxs;

	protected LinearPSDConstraint(LinearPSDConstraint c, Model m) {
		super(c, m);

		conid = c.conid;
		slackidxs = c.slackidxs;
		nativeidxs = c.nativeidxs;
		conedim = c.conedim;
		shape = c.shape;
	}

	protected LinearPSDConstraint(Model m, String _name, int _conid,
			int[] _shape, int _conedim, int[] _nativeidxs, long[] _slackidxs) {
		super(m, _name, _shape, _nativeidxs);
		conid = _conid;
		slackidxs = _slackidxs;
		nativeidxs = _nativeidxs;
		conedim = _conedim;
		shape = _shape;
	}

	protected void domainToString(long idx, privelix.fusion.Utils.StringBuffer sb) {
		// Prints the element's coordinates from Set.idxtokey, then the full constraint shape
		// labelled as the cone size.
		int[] tshape = Set.idxtokey(shape, idx);
		sb.a(" : element (").a(tshape[0]);
		for (int i = 1; i < tshape.length; ++i)
			sb.a(",").a(tshape[i]);

		sb.a(") in a positive semi-definite cone of size (").a(shape[0]);
		for (int i = 1; i < tshape.length; ++i)
			sb.a(",").a(shape[i]);
		sb.a(")");
	}

	@Override
	protected ModelConstraint clone(Model m) {
		return new LinearPSDConstraint(this, m);
	}
}
