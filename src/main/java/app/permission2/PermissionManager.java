package app.permission2;

/**
 * Per-permission grant and request queries, plus the result checker to use.
 */
public abstract class PermissionManager {
    public abstract boolean isGranted(PermissionType permission);

    public abstract boolean canRequest(PermissionType permission);

    public abstract ResultCheck getResultCheck();
}
