/*
 * Lists six poses and builds a Kotlin enum entries list from values() once, when the class loads.
 */
package animal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CatPose {
    STAND,
    SIT,
    LIE,
    LIE_ON_PAWS,
    LIE_SIDE,
    LIE_BACK;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(CatPose.values());
}
