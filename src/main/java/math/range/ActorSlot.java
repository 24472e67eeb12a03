package math.range;

/**
 * Comparing and clamping of numbers; callers reach these through NumericRangeBase.
 */
public abstract class ActorSlot {
    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static float min(float a, float b) {
        return Math.min(a, b);
    }

    /** The value, raised to the minimum if below it. */
    public static int atLeast(int value, int minimum) {
        return value < minimum ? minimum : value;
    }

    /** The value, raised to the minimum if below it. */
    public static float atLeast(float value, float minimum) {
        return value < minimum ? minimum : value;
    }

    /** The value, lowered to the maximum if above it. */
    public static int atMost(int value, int maximum) {
        return value > maximum ? maximum : value;
    }
}
