/*
 * Grant check whose isGranted returns true unconditionally.
 */
package app.permission2;

public final class AlwaysGranted extends GrantCheck {
    @Override
    public boolean isGranted() {
        return true;
    }
}
