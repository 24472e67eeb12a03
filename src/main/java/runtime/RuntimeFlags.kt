package runtime

/**
 * Modes the running program is started in: a test run, a snapshot run (a fixed landscape for
 * screenshots), and a run with background work turned off. All are off unless the launcher or a
 * test turns them on.
 */
object RuntimeFlags {
    @JvmField
    var isTestMode = false

    @JvmField
    var isSnapshotMode = false

    @JvmField
    var backgroundDisabled = false
}
