/*
 * Two permission kinds, each holding a lowercase string label, plus a Kotlin EnumEntries view over
 * all constants.
 */
package app.permission2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PermissionType {
    STORAGE("storage"),
    LOCATION("location");

    private final String label;
    private static final EnumEntries all = EnumEntriesKt.enumEntries(PermissionType.values());

    PermissionType(String label) {
        this.label = label;
    }
}
