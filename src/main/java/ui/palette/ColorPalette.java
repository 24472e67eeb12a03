/*
 * A singleton of color pickers that draw from two fixed tables of 32 color ints each, one for
 * sunny colors and one for cloudy colors. Random picks use the default random source to choose a
 * table index. Cloudy picks also get a random brightness change. The resolve methods treat -1 as
 * "no color" and replace it with a default color or a random sunny color.
 */
package ui.palette;

import app.color.ColorUtil;

import app.random.RandomSource;

public final class ColorPalette {
    public static final ColorPalette INSTANCE = new ColorPalette();
    /**
     * The 32 colors used for accent picks and for resolving -1 accent colors.
     */
    private static final int[] sunnyColors = new int[]{
        16179407,
        15982522,
        15196889,
        16169829,
        15525080,
        10605269,
        12894416,
        16244394,
        15917265,
        16764062,
        15900553,
        15445889,
        15373426,
        16111837,
        13816285,
        12966617,
        16703964,
        15854038,
        16769996,
        16766861,
        16773294,
        16768656,
        16772221,
        16439411,
        16707757,
        16768153,
        14019516,
        13954269,
        9029085,
        9821916,
        16764822,
        16764326
    };
    /**
     * The 32 colors that pickCloudyColor draws from before adjusting brightness.
     */
    private static final int[] cloudyColors = new int[]{
        15398088,
        15660025,
        14276327,
        15659517,
        15130607,
        10941416,
        15659486,
        12316393,
        14479089,
        15396548,
        14545637,
        12515071,
        11334643,
        14153449,
        13562323,
        15463916,
        13956853,
        15660763,
        13956344,
        14873588,
        15660540,
        14546687,
        15136511,
        13030897,
        6406384,
        13559282,
        15462133,
        14087931,
        13367039,
        15263230,
        11923196,
        13498111
    };
    /**
     * Only the first entry is read, in resolveDefaultColor.
     */
    private static final int[] defaultColors = new int[]{9029085, 0};

    private ColorPalette() {
    }

    // Picks a random cloudy color and shifts its brightness by a random amount in [-0.5, 0).
    public static final int pickCloudyColor() {
        RandomSource rng = RandomSource.Default;
        float value = rng.nextFloat();
        int[] colors = cloudyColors;
        // The index is floor(value × length). For a value below 1 it stays inside the table; for
        // example, 0.99 × 32 = 31.68 gives index 31. The brightness factor is drawn with a second
        // nextFloat call, separate from the index.
        return ColorUtil.adjustBrightness(colors[(int) ((float) Math.floor(value * (float) colors.length))], rng.nextFloat() * 0.5F + -0.5F);
    }

    /**
     * Uses the same index formula as the cloudy pick, but on the sunny table and with no
     * brightness change.
     */
    public static final int pickAccentColor() {
        RandomSource rng = RandomSource.Default;
        int[] colors = sunnyColors;
        return colors[(int) ((float) Math.floor(rng.nextFloat() * (float) colors.length))];
    }

    // -1 stands for "no color given".
    public static final int resolveDefaultColor(int color) {
        // Any value other than -1 passes through unchanged, including 0.
        return color == -1 ? defaultColors[0] : color;
    }

    /**
     * If bit 0 of mask is set, -1 is passed in and the default entry comes back. Otherwise color
     * is used. marker plays no part.
     */
    public static int resolveDefaultColor$default(int color, int mask, Object marker) {
        return resolveDefaultColor((mask & 1) != 0 ? -1 : color);
    }

    /**
     * With -1, picks a random sunny color in the same way as pickAccentColor, so repeated calls
     * with -1 can return different colors.
     */
    public static final int resolveAccentColor(int color) {
        if (color == -1) {
            float value = RandomSource.Default.nextFloat();
            int[] colors = sunnyColors;
            color = colors[(int) ((float) Math.floor(value * (float) colors.length))];
        }
        return color;
    }

    /**
     * If bit 0 of mask is set, -1 is passed in, which leads to a random sunny color. marker plays
     * no part.
     */
    public static int resolveAccentColor$default(int color, int mask, Object marker) {
        return resolveAccentColor((mask & 1) != 0 ? -1 : color);
    }
}
