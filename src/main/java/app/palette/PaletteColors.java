/*
 * Holds fixed sets of packed int colors as shared static arrays, the larger sets built by
 * appending extra values to smaller ones. Each getter hands back the stored array itself, so
 * writing into it changes it for every later caller.
 */
package app.palette;

import kotlin.collections.ArraysKt;

public final class PaletteColors {
    public static final PaletteColors INSTANCE = new PaletteColors();
    public static final int[] colors = {9797725, 11931648, 10501950, 45533, 8047326, 16763904, 4893488, 6858327, 7385694, 7563935, 16745472};
    private static final int[] accents = {7745841, 7891026, 9003344, 5733283, 4153220, 4159876, 4353339, 6660951, 4408131};
    /**
     * Static fields initialise top to bottom, so accents is filled before this append: 9 base
     * entries plus 2 gives 11.
     */
    private static final int[] accentsLight = ArraysKt.plus(accents, new int[]{12369084, 12363916});
    /**
     * The 9 accents plus 1 gives 10 entries.
     */
    private static final int[] accentsDark = ArraysKt.plus(accents, new int[]{10955049});
    /**
     * The 11 base colors plus 3 gives 14 entries; secondaryColors builds on this array, so it must
     * stay declared below it.
     */
    private static final int[] textColors = ArraysKt.plus(colors, new int[]{4210752, 16777215, 12234122});
    private static final int[] secondaryColors = ArraysKt.plus(textColors, new int[]{13727899, 7917948});

    private PaletteColors() {
    }

    public final int[] getAccentsDark() {
        return accentsDark;
    }

    public final int[] getAccentsLight() {
        return accentsLight;
    }

    public final int[] getSecondaryColors() {
        return secondaryColors;
    }

    public final int[] getTextColors() {
        return textColors;
    }
}
