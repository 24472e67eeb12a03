/*
 * Holds an immutable pair of timestamped float readings, a start and an end, set once in the
 * constructor. Callers read each part back or ask for the size of the change between them.
 */
package app.measure;

public final class Span {

    private final long startTime;
    private final float startValue;

    private final long endTime;
    private final float endValue;

    public Span(long start_time, float start_value, long end_time, float end_value) {
        startTime = start_time;
        startValue = start_value;
        endTime = end_time;
        endValue = end_value;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final float getEndValue() {
        return endValue;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final float getStartValue() {
        return startValue;
    }

    /**
     * The difference is absolute, so the order does not matter: start 3.5 and end 1.0 give 2.5.
     */
    public final float getValueDelta() {
        return Math.abs(startValue - endValue);
    }
}
