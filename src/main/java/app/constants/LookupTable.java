/*
 * Singleton holding Kotlin's read-only empty map, so every lookup through getTable finds no entry.
 */
package app.constants;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class LookupTable {

    public static final LookupTable INSTANCE = new LookupTable();

    private static final Map TABLE = MapsKt.emptyMap();

    private LookupTable() {
        // private constructor
    }

    public final Map getTable() {
        return TABLE;
    }
}
