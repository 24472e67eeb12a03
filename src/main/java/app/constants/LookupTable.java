package app.constants;

import T0.M_2;

import java.util.Map;

public final class LookupTable {

    public static final LookupTable INSTANCE = new LookupTable();

    /**
     * Built once at class load; getTable always returns this same map instance.
     */
    private static final Map TABLE = M_2.g();

    private LookupTable() {
        // private constructor
    }

    public final Map getTable() {
        return TABLE;
    }
}
