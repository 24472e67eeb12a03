/*
 * Lists the eraser screens as enum constants, each carrying a short string code that getCode
 * returns.
 */
package app.eraser;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EraserTool {
    ERASER_CHOICE("choice"),
    SKY_EDITOR("editor"),
    HORIZON_LEVEL("level"),
    OUTLINE("outline"),
    ROTATE("rotate"),
    CROP("crop"),
    PROPERTIES("props");

    private final String code;

    /**
     * Holds the constants as a Kotlin EnumEntries list built from values().
     */
    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());

    public final String getCode() {
        return this.code;
    }

    private EraserTool(String code) {
        this.code = code;
    }
}
