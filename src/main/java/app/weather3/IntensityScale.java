/*
 * Maps a power to an integer level, or to -1 below 0.05.
 */
package app.weather3;

public final class IntensityScale {
    public static final IntensityScale INSTANCE = new IntensityScale();

    private IntensityScale() {
    }

    public final int toLevel(float power) {
        // Truncates 15 * power + 0.9: a power of 0.5 gives 8.4, so level 8, and 0.05 gives level
        // 1.
        int level = (int) ((15.0f * power) + 0.9d);
        return (((double) power) < 0.05d ? 1 : 0) != 0 ? -1 : level;
    }
}
