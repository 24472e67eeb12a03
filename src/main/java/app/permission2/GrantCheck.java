/*
 * Abstract yes-or-no check exposed through a single isGranted method.
 */
package app.permission2;

public abstract class GrantCheck {
    public abstract boolean isGranted();
}
