package rs.lib.mp.pixi

/**
 * A pinch on the GL surface: focus point, scale factor and phase ([actionId] 1 begins, 0 goes on,
 * 2 ends), with the pointer event it came from.
 */
class SourceStatus(
    val source: PointerEvent,
    val focusX: Float,
    val focusY: Float,
    val scale: Float,
    val actionId: Int
)
