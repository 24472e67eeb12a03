package launch

/**
 * The app's launchers. The legacy launcher is one that the host no longer has: AppHost.legacyLauncher
 * is always null, and no file calls a member of it.
 */
interface Launcher {
    interface Legacy
}
