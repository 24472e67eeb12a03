/*
 * Two villager kinds, with a Kotlin enum entries list built once from values() and returned by
 * getEntries.
 */
package app.village;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VillagerType {

    GRANDPA,
    GRANDMA;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
