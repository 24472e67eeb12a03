/*
 * Fixed static range from 0 to 24, read through getMin and getMax.
 */
package app.config;

public abstract class Limits {
    private static final float max;
    private static final float min = 0;

    public static final float getMin() {
        return min;
    }

    public static final float getMax() {
        return max;
    }

    static {
        max = 24;
    }
}
