package app.util2;

/**
 * A simple mutable integer wrapper that can be passed by
 * reference (unlike primitive ints in Java).
 */
public final class IntBox {
    /**
     * Public so callers can read and write the shared value directly.
     */
    public int value;

    public IntBox(int value) {
        this.value = value;
    }
}
