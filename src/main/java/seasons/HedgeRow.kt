/*
 * Makes hedge pieces sway as VerticalStick items. onBeforeAttach wraps each grandchild of the view
 * in an item, sets the rotation level from lightSource and requests layout. onAttach binds
 * lightSource to the context and listens for its changes, and each change recomputes the level and
 * rotates every item. Weather or full deltas recompute the level and refresh the items, while
 * light deltas only recolor them. onContainerDetached disposes the items, so the next attach
 * collects them afresh.
 */
package seasons

import app.thunder.ContextDelta
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage
import sticks.StickMath
import app.physics.VerticalStick
import app.wind.model.DynamicWindModel

class HedgeRow(name: String?) : SpriteScreen(name) {
    private var verticalOffset = 0f
    /**
     * NaN means unset, and updateLayout then leaves that setting untouched.
     */
    private var leftOffset = Float.NaN
    private var rightOffset = Float.NaN
    private var scaleValue = Float.NaN

    private val items = ArrayList<VerticalStick>()
    private var lightSource: DynamicWindModel = DynamicWindModel()
    private val pendingItems = ArrayList<VerticalStick>()
    private var overrideLight = Float.NaN
    private var lightLevel = 0f

    private val lightListener: ChangeListener<Any?>

    init {
        setDistance(100f)
        lightListener = object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                lightLevel = computeLightLevel()
                for (item in items) {
                    item.setViewRotation(getLightLevel())
                }
            }
        }
    }

    companion object

    /**
     * A non-NaN override replaces the lightSource value. If the result is still NaN, the level is
     * 0; otherwise it is passed through StickMath.compute with 1.5.
     */
    private fun computeLightLevel(): Float {
        var v = lightSource.value()
        if (!java.lang.Float.isNaN(overrideLight)) v = overrideLight
        if (java.lang.Float.isNaN(v)) return 0f
        return StickMath.compute(v, 1.5f)
    }

    private fun getLightLevel(): Float { return lightLevel }

    /**
     * Each child of the view is cast to DisplayObjectContainer. Items are appended, not replaced,
     * so this relies on clearItems having run since the last collection.
     */
    private fun collectItems() {
        val view = requireView()
        for (i in 0 until view.children.size) {
            val container = view.children[i] as DisplayObjectContainer
            for (j in 0 until container.children.size) {
                val item = container.getChildAt(j)
                items.add(createItem(item))
            }
        }
    }

    private fun createItem(displayObject: DisplayObject): VerticalStick {
        val item = VerticalStick(displayObject)
        item.setLabel(displayObject.name)
        // With nextFloat in [0, 1), stiffness falls in [4, 12), so pieces sway at different rates.
        item.setStiffness(RandomSource.nextFloat() * 8f + 4f)
        item.setDamping(0.9f)
        return item
    }

    private fun clearItems() {
        for (i in items) {
            i.dispose()
        }
        items.clear()
    }

    /**
     * The base y is the manifest pivot's second component scaled, falling back to groundY, plus
     * the scaled vertical offset. Example: pivot 300, scale 2, offset 10 gives y 620.
     */
    private fun updateLayout() {
        val landscapeView = landscapeView()
        val view = requireView()
        view.x = 0f
        val groundY = landscapeView.groundY()
        val orientationInfo = landscape().landscapeInfo().manifest.getOrientationInfo(landscape().orientation())
        val pivotY = orientationInfo?.pivot?.components()?.get(1)
        val offsetY = if (pivotY != null) pivotY * scaleFactor() else groundY
        view.y = offsetY + verticalOffset * scaleFactor()
        if (!java.lang.Float.isNaN(scaleValue)) {
            view.setScale(scaleValue)
        }
        if (!java.lang.Float.isNaN(leftOffset)) {
            view.getChildByName("container_left_mc").x = leftOffset * scaleFactor()
        }
        if (!java.lang.Float.isNaN(rightOffset)) {
            view.getChildByName("container_right_mc").x = rightOffset * scaleFactor()
        }
    }

    private fun refreshLight() {
        lightLevel = computeLightLevel()
        refreshItems()
    }

    /**
     * Recolors the items only; rotation and active state are left as they are.
     */
    private fun updateItemTransforms() {
        val colorTransform = Stage.instance().colorTransform()
        landscapeContext().applyColor(colorTransform, 10f)
        for (item in items) {
            DisplayUtil.setVertexColorTransform(item.view, colorTransform)
        }
    }

    /**
     * When not playing, each item is reset before its rotation and color are reapplied, so paused
     * pieces stand still.
     */
    private fun refreshItems() {
        val active = isPlayingState()
        val colorTransform = Stage.instance().colorTransform()
        landscapeContext().applyColor(colorTransform, 10f)
        for (item in items) {
            item.isActive = active
            if (!active) {
                item.reset()
            }
            item.setViewRotation(lightLevel)
            DisplayUtil.setVertexColorTransform(item.view, colorTransform)
        }
    }

    override fun onBeforeAttach() {
        collectItems()
        refreshLight()
        requestLayout()
    }

    override fun onContainerDetached() {
        clearItems()
        // Clearing here prevents the next collectItems from adding duplicates.
        pendingItems.clear()
    }

    override fun onDetached() {
        lightSource.stage.removeListener(lightListener)
        super.onDetached()
    }

    override fun onDispose() {
        super.onDispose()
        lightSource.dispose()
    }

    override fun onDelta(delta: ContextDelta) {
        super.onDelta(delta)
        if (delta.all || delta.weather) {
            refreshLight()
            return
        }
        if (delta.light) {
            updateItemTransforms()
        }
    }

    /**
     * Layout needs the loaded content, so it is skipped until the content is ready.
     */
    override fun onAttachFinished() {
        if (!contentReady) return
        updateLayout()
    }

    override fun onActiveChanged(active: Boolean) {
        super.onActiveChanged(active)
        for (item in items) {
            item.isActive = active
        }
        // Pauses lightSource while inactive, so the listener stops receiving changes.
        lightSource.paused = !active
    }

    override fun updatePosition() {
        val pan = landscapeView().pan(offset())
        val displayObject = dob ?: throw IllegalStateException("Required value was null.")
        displayObject.x = pan.components()[0]
        displayObject.y = pan.components()[1]
    }

    /**
     * This setter does not lay out again; the new scale takes effect at the next updateLayout.
     */
    fun setScaleValue(v: Float) {
        scaleValue = v
    }

    fun setLeftOffset(v: Float) {
        // NaN never equals itself, so setting NaN while already NaN still proceeds.
        if (leftOffset == v) {
            return
        }
        leftOffset = v
        if (!attached) return
        updateLayout()
    }

    fun setRightOffset(v: Float) {
        if (rightOffset == v) {
            return
        }
        rightOffset = v
        if (!attached) return
        updateLayout()
    }

    fun setVerticalOffset(v: Float) {
        if (verticalOffset == v) {
            return
        }
        verticalOffset = v
        if (!attached) return
        requestLayout()
    }

    /**
     * Binds lightSource before listening and matches its pause state to play state. validateLayout
     * runs after the base attach.
     */
    override fun onAttach() {
        lightSource.bind(landscapeContext())
        lightSource.stage.addListener(lightListener)
        lightSource.paused = !isPlayingState()
        super.onAttach()
        validateLayout()
    }
}
