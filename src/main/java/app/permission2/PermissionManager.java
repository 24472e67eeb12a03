package app.permission2;

/**
 * Per-permission grant and request queries, plus the result checker to use.
 */
public abstract class PermissionManager {
    public abstract boolean isGranted(PermissionType permission);

    public abstract boolean canRequest(PermissionType permission);

    public abstract ResultCheck getResultCheck();

    /** Never blocked: no rule for a permission that can no longer be asked is shown (README). */
    public boolean isBlocked(PermissionType permission) {
        return false;
    }
}
