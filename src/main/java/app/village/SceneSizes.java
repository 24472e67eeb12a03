/*
 * Holds six fixed float sizes; getSizes returns the shared array itself, so writing into it
 * changes the values for every caller.
 */
package app.village;

public abstract class SceneSizes {
    private static final float[] SIZES = {
            1400.0F,
            1400.0F,
            4000.0F,
            4000.0F,
            4000.0F,
            12000.0F
    };

    public static final float[] getSizes() {
        return SIZES;
    }
}
