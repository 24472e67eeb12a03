/*
 * Enum of three results; lookup holds its entries through Kotlin's enumEntries.
 */
package app.arena;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InputResult {
    ACCEPT,
    REJECT,
    PASS;

    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
