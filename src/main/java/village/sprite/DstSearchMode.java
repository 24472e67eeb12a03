/*
 * Enumerates two search modes, CLOSEST_TO_DST and AFTER_DST, in that declaration order.
 */
package village.sprite;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DstSearchMode {
    CLOSEST_TO_DST,
    AFTER_DST;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
