/*
 * Keeps four color ints; getColors returns the shared array, not a copy.
 */
package app.train;

public abstract class ColorPalettes {
    private static final Integer[] colors = { 8139057, 8923947, 7878712, 7418161 };

    public static final Integer[] getColors () {
        return colors;
    }
}
