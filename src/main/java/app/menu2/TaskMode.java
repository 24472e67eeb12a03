/*
 * Lists three task modes, each with an integer code from 1 to 3, and keeps a list of the entries
 * built from values().
 */
package app.menu2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TaskMode {
    SAVE_LANDSCAPE(1),
    MIGRATION(2),
    RESTORATION(3);

    private static final EnumEntries<TaskMode> lookup = EnumEntriesKt.enumEntries(values());
    private final int value;

    TaskMode(int value) {
        this.value = value;
    }
}
