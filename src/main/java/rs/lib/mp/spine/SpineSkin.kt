package rs.lib.mp.spine

/** A skin of a loaded skeleton: its native handle and its name. */
open class SpineSkin(val cptr: Long, val name: String)
