package yo.lib.mp.model.landscape

/**
 * What changed on a [LandscapeInfo] since its last validate(): the info's onChange carries it.
 */
class LandscapeInfoDelta(val info: LandscapeInfo) {
    /** Any field of the info changed. */
    @JvmField
    var all = false

    /** A new manifest was set. */
    @JvmField
    var manifest = false

    /** The change was copied from the info on the other thread, and is not posted back. */
    @JvmField
    var isThreadCopy = false

    val isModified: Boolean
        get() = all || manifest

    override fun toString(): String = "[LandscapeInfoDelta id=${info.id} all=$all manifest=$manifest]"
}
