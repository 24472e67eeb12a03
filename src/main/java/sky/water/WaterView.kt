/*
 * Container for a water surface. A color sheet and a reflection box are added at construction, and
 * ice, main sheet and moon wave layers can be added later. The ice and moonWaves setters swap
 * children and copy the view's active and effective-visible state onto the new layer. The
 * overrides keep those states in sync afterwards. onValidate sizes the sheet and reflection to the
 * view and places ice and moon waves at its bottom edge.
 */
package sky.water

import app.geometry.Vec2
import app.track.UiBox
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject

class WaterView : UiBox() {
    val colorSheet: ColorRectangle = ColorRectangle()

    /**
     * Setting the same layer does nothing. Replacing a layer removes and disposes the old one,
     * adds the new one, and schedules validation so its y is set.
     */
    var ice: WaveLayer? = null
        set(value) {
            if (field == value) return
            field?.let {
                removeChild(it)
                it.dispose()
            }
            field = value
            if (value != null) {
                value.isEnabled = isActive()
                value.effectiveVisible = isEffectiveVisible()
                addChild(value)
                scheduleValidation()
            }
        }

    val reflection = UiBox()

    /**
     * Unlike ice, the old layer is only removed, and only if it is still a child. It is not
     * disposed here.
     */
    var moonWaves: WaveLayer? = null
        set(value) {
            if (field == value) return
            field?.let {
                if (it.parent == this) removeChild(it)
            }
            field = value
            if (value != null) {
                addChild(value)
                value.isEnabled = isActive()
                value.effectiveVisible = isEffectiveVisible()
            }
        }


    init {
        colorSheet.color = 0x7DA8
        colorSheet.name = "color_sheet_mc"
        addChild(colorSheet)

        reflection.name = "reflection"
        addChild(reflection)
    }

    /** The main wave sheet (WaterPart's), under the moon waves. */
    private var mainSheet: WaveLayer? = null

    fun getMainSheet(): WaveLayer? = mainSheet

    fun addSheet(sheet: WaveLayer) {
        mainSheet = sheet
        addChild(sheet)
    }

    /** The sheet drawn last, above the others: the moon waves. */
    fun addSheetLast(sheet: WaveLayer) {
        moonWaves = sheet
    }

    fun setRect(rect: rs.lib.mp.pixi.Rectangle) = setBoundsRect(rect)

    fun setReflection(dob: DisplayObject) = addReflection(dob)

    fun addReflection(dob: DisplayObject) {
        // Converts the object's origin from global to local coordinates, so it keeps its on-screen
        // position once moved into reflection.
        val v = globalToLocal(dob.localToGlobal(Vec2(0f, 0f)))
        dob.x = v.coords[0]
        dob.y = v.coords[1]
        reflection.addChild(dob)
    }

    /**
     * Layers are disposed before the view's own disposal. Ice is nulled only if it was not already
     * disposed, while moonWaves is always nulled.
     */
    override fun doDispose() {
        ice?.let { ice ->
            if (!ice.isDisposed) {
                ice.dispose()
                this@WaterView.ice = null
            }
        }
        moonWaves?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
            moonWaves = null
        }
        super.doDispose()
    }

    override fun onEffectiveVisibleChanged(visible: Boolean) {
        ice?.effectiveVisible = visible
        moonWaves?.effectiveVisible = visible
    }

    override fun onActiveChanged(enabled: Boolean) {
        ice?.isEnabled = enabled
        moonWaves?.isEnabled = enabled
    }

    /**
     * Ice and moon waves sit at y = height, the bottom edge of the view.
     */
    override fun onValidate() {
        colorSheet.setSize(width, height)
        reflection.setBounds(0f, 0f, width, height)
        ice?.y = height
        moonWaves?.y = height
    }

}
