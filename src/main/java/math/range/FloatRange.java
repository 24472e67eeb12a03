/*
 * Closed float interval where contains tests start <= value <= endInclusive; the range is empty
 * when start is not <= endInclusive, and all empty ranges are equal and hash to -1.
 */
package math.range;

final class FloatRange implements ComparableRange {
    private final float start;
    private final float endInclusive;

    public FloatRange(float start, float endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    @Override
    public boolean contains(Comparable value) {
        // Accepts any Number by converting it with floatValue; other Comparable types fail the
        // cast.
        return containsFloat(((Number) value).floatValue());
    }

    public boolean containsFloat(float value) {
        return start <= value && value <= endInclusive;
    }

    @Override
    public Float getEndInclusive() {
        return endInclusive;
    }

    @Override
    public Float getStart() {
        return start;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FloatRange) {
            if (isEmpty() && ((FloatRange) o).isEmpty()) {
                return true;
            }

            return start == ((FloatRange) o).start && endInclusive == ((FloatRange) o).endInclusive;
        }

        return false;
    }

    public boolean isEmpty() {
        // The test is negated so that a NaN bound also counts as empty, as in 2..1 or NaN..5.
        return !(start <= endInclusive);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? -1 : 31 * Float.floatToIntBits(start) + Float.floatToIntBits(endInclusive);
    }

    @Override
    public String toString() {
        return start + ".." + endInclusive;
    }
}
