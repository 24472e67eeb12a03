/*
 * Mutable holder for a single public enabled flag, which starts false.
 */
package app.location2;

public final class StateFlags {
    public boolean enabled;
}
