/*
 * Shows a street sweeper figure that hides in rain and gives way to an AngelPart child while
 * isSeasonValid(2) holds, and tints the sweeper and base with ground colors. Weather changes
 * arrive through a listener added on attach and through weather or full updates, all of which
 * rebuild this choice; time updates only retint. updateSweeper must run before applyColors,
 * because it sets the sprite field that applyColors reads.
 */
package scenery.parts

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class SweeperPart(dirName: String) : BaseScreen(dirName) {
    private var sweeperSprite: DisplayObject? = null
    private var currentPart: BaseScreen? = null
    private var currentKind: String? = null
    private val stateListener = ChangeListener<Any?> { onStateEvent(this) }

    override fun onInit() {
        setPseudoZ(270f)
    }

    override fun onAttach() {
        updateSweeper()
        context.weather.changeNotifier.addListener(stateListener)
    }

    override fun onDetached() {
        context.weather.changeNotifier.removeListener(stateListener)
    }

    override fun onDelta(delta: ContextDelta) {
        when {
            delta.fullUpdate || delta.weatherUpdate -> updateSweeper()
            delta.timeUpdate -> applyColors()
        }
    }

    private fun updateSweeper() {
        val dob = displayObject ?: error("Required value was null.")
        dob.isVisible = !context.weather.sky.precipitation.isRain()

        val wantAngel = context.momentWeather.isSeasonValid(2)
        val nextKind = if (wantAngel) "angel" else null
        // The angel part is created or disposed only when the wanted kind changes, so repeated
        // updates within the same season keep the existing child.
        if (currentKind != nextKind) {
            currentKind = nextKind
            val newPart = if (wantAngel) AngelPart("angel") else null
            if (currentPart != newPart) {
                currentPart?.dispose()
                currentPart = newPart
                newPart?.let { addChild(it) }
            }
        }

        val container = getContainer().getChildByName("sweeper")
        // The sweeper is hidden in rain and whenever the angel part is present.
        container.isVisible = !(context.weather.sky.precipitation.isRain() || currentPart != null)
        sweeperSprite = container
        applyColors()
    }

    private fun applyColors() {
        val sweeper = sweeperSprite!!
        if (sweeper.isVisible) {
            tintPart(sweeper)
        }
        tintPart(getContainer().getChildByNameOrNull("base"))
    }

    private fun tintPart(part: DisplayObject?) {
        var target: DisplayObject? = part
        val snow = (part as? DisplayObjectContainer)?.getChildByNameOrNull("snow")
        if (snow != null) {
            val snowColors = snow.requestColorTransform()
            context.applyTint(snowColors, 225f, "snow")
            snow.applyColorTransform()
            // When a snow layer exists, the snow gets the snow tint and its body sibling, not the
            // container, takes the ground tint.
            target = (part as DisplayObjectContainer).getChildByNameOrNull("body")
        }
        val r = target!!
        val colors = r.requestColorTransform()
        context.applyTint(colors, 225f, "ground")
        r.applyColorTransform()
    }

    companion object {
        private fun onStateEvent(it: SweeperPart) {
            it.updateSweeper()
        }
    }
}
