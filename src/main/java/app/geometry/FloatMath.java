/*
 * Float helpers: an equality that counts two NaNs as equal, and an exclusive range test that can
 * wrap around.
 */
package app.geometry;

public final class FloatMath {
    public static final FloatMath INSTANCE = new FloatMath();

    private FloatMath() {
    }

    /**
     * Two NaNs are equal. Otherwise this is plain ==, so 0.0f equals -0.0f and NaN against any
     * number is false.
     */
    public static final boolean equalsNaNSafe(float first, float second) {
        if (Float.isNaN(first) && Float.isNaN(second)) {
            return true;
        }
        return Float.isNaN(first) == Float.isNaN(second) && first == second;
    }

    // When start is not below end, the range wraps around
    public static final boolean inRange(float from, float to, float value, boolean reversed) {
        float start;
        float end;
        if (reversed) {
            start = to;
            end = from;
        } else {
            start = from;
            end = to;
        }
        // Both ends are exclusive. With from=350 and to=10, 355 and 5 are inside and 180 is not.
        // When start equals end, every value except start itself is inside.
        return start < end ? value > start && value < end : value > start || value < end;
    }
}
