/*
 * Holds two values reached by a small index. Indexes 0 and 1 both give the first value and 2 gives
 * the second. The one-argument constructor stores the same value in both slots.
 */
package app.animation;

public final class LegPair {
    private final Object first;
    private final Object second;

    public LegPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Any index other than 0, 1 or 2 throws IllegalStateException, so callers must keep to that
     * range.
     */
    public final Object getLeg(int i) {
        switch (i) {
            case 0:
            case 1:
                return this.first;
            case 2:
                return this.second;
            default:
                throw new IllegalStateException("Unexpected leg=" + i);
        }
    }

    public LegPair(Object value) {
        this(value, value);
    }
}
