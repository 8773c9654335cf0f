package privelix;

/** Long integer information items. */
public enum liinfitem {
    bi_clean_dual_deg_iter(0),
    bi_clean_dual_iter(1),
    bi_clean_primal_deg_iter(2),
    bi_clean_primal_iter(3),
    bi_dual_iter(4),
    bi_primal_iter(5),
    intpnt_factor_num_nz(6),
    mio_anz(7),
    mio_intpnt_iter(8),
    mio_presolved_anz(9),
    mio_simplex_iter(10),
    rd_numanz(11),
    rd_numqnz(12);

    /**
     * Must equal the 13 constants. The codes run from 0 to 12 with no gaps.
     */
    protected static int size() {
        return 13;
    }

    /**
     * @return The enum's integer value
     */
    public int getValue() {
        return value;
    }

    /**
     * Integer constructor
     *
     * @param v the integer
     */
    liinfitem(int v) {
        this.value = v;
    }

    /**
     * Get enum by value
     *
     * @param value the value
     * @return the enum
     */
    public static liinfitem fromValue(int value) {
        // Returns null for codes outside 0 to 12, so callers must check the result.
        return valuemap.get(value);
    }

    private static java.util.HashMap<Integer, liinfitem> valuemap
            = new java.util.HashMap<Integer, liinfitem>(liinfitem.size());
    static {
        // The map is filled once, after all constants exist. It is never changed afterwards.
        for (liinfitem item : liinfitem.values())
            valuemap.put(item.value, item);
    }

    public final int value;
}
