package scenery.parts

import app.color.ColorVectors
import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObject

/** Fresh colour vectors for a part to fill from its context (a house's day, light and snow colours). */
object PartColors {
    fun baseColors(): FloatArray = ColorVectors.createVector()
    fun lightColors(): FloatArray = ColorVectors.createVector()
    fun snowColors(): FloatArray = ColorVectors.createVector()
}

/** Where a part gets its colour vectors. */
internal val BaseScreen.stage: PartColors
    get() = PartColors

/** The part's own container. */
internal val BaseScreen.rootContainer
    get() = getContainer()

/** A clip's colour transform as a property: set copies the values. */
internal var DisplayObject.colorTransform: FloatArray?
    get() = getColorTransform()
    set(value) = setColorTransform(value)
