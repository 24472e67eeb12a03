/*
 * Long iterator from start to end inclusive by a positive or negative step; it stops only when the
 * value equals end exactly.
 */
package math.range;

import kotlin.collections.LongIterator;

import java.util.NoSuchElementException;

public final class LongProgressionIterator extends LongIterator {
    private final long step;
    private final long end;
    private boolean hasRemaining;
    private long next;

    public LongProgressionIterator(long start, long end, long step) {
        this.step = step;
        this.end = end;

        boolean hasRemaining;
        if (step > 0) {
            hasRemaining = start <= end;
        } else {
            hasRemaining = start >= end;
        }

        this.hasRemaining = hasRemaining;
        // When the range is empty, next is parked at end so that the first nextLong call throws.
        this.next = hasRemaining ? start : end;
    }

    @Override
    public boolean hasNext() {
        return hasRemaining;
    }

    @Override
    public long nextLong() {
        long value = next;

        // For example, 10..0 with step -5 gives 10, 5, 0; on 0 the flag clears instead of stepping
        // on to -5.
        if (value == end) {
            if (!hasRemaining) {
                throw new NoSuchElementException();
            }

            hasRemaining = false;
        } else {
            next = value + step;
        }

        return value;
    }
}
