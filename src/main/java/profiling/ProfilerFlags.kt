package profiling

/** Whether profiling is on; the host switches it on at start. */
object ProfilerFlags {
    @JvmField
    var enabled = false
}
