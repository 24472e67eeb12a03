package app.village;

import Y0.a_2;
import Y0.b_2;

public enum VillagerType {

    GRANDPA,
    GRANDMA;

    /**
     * Computed once from values(), which lists the constants in declaration order.
     */
    private static final a_2 ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
