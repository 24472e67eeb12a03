/*
 * Int iterator from start to end inclusive by a positive or negative step; it stops only when the
 * value equals end exactly.
 */
package math.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int end;
    private boolean hasRemaining;
    private int next;

    public IntProgressionIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;

        boolean hasRemaining;
        if (step > 0) {
            hasRemaining = start <= end;
        } else {
            hasRemaining = start >= end;
        }

        this.hasRemaining = hasRemaining;
        // When the range is empty, next is parked at end so that the first nextInt call throws.
        this.next = hasRemaining ? start : end;
    }

    @Override
    public boolean hasNext() {
        return hasRemaining;
    }

    @Override
    public int nextInt() {
        int value = next;

        // For example, 1..7 with step 3 gives 1, 4, 7; on 7 the flag clears instead of stepping on
        // to 10.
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
