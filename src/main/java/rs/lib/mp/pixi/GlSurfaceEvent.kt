package rs.lib.mp.pixi

/** A scroll on the GL surface: the distance moved since the last one, and the pointers. */
class GlSurfaceEvent(
    val source: PointerEvent,
    val pointers: PointerEvent,
    val deltaX: Float,
    val deltaY: Float,
    val actionId: Int
)
