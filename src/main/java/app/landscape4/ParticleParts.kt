package app.landscape4

import app.gl.ChartTransform
import app.thunder.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import timer.FrameTimer

// What a landscape's particle layer reads from its context and clips, under the names it reads them by.

/** The stage's frame timer. */
internal val Stage.frameTimer: FrameTimer
    get() = renderer.frameTimer

/** The context's changes. */
internal val LandscapeContext.deltaEvents: EventDispatcher<DeltaEvent>
    get() = onChange

/** Fills [ct] with the ground's colour at [distance]. */
internal fun LandscapeContext.tintColors(ct: FloatArray, distance: Float) = computeColorTransform(ct, distance)

/** The transition's scale: pixels per meter. */
internal val ChartTransform.scale: Float
    get() = scaleFactor

/** A clip's colour transform as a property: set copies the values. */
internal var DisplayObject.colorTransform: FloatArray?
    get() = getColorTransform()
    set(value) = setColorTransform(value)
