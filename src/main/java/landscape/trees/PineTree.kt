/*
 * Drives the pine's branch sway. On attach, each child container of the screen except trunk_mc
 * becomes a BranchGroup, and a repeating timer calls sway on every group at each tick. The timer
 * runs only while the screen plays and the wind speed is non-zero. Context changes reach every
 * group first; changes to everything or to weather then recheck the timer.
 */
package landscape.trees

import seasons.SnowLandscapePart
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.util.AdsState
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.time.Timer

internal class PineTree(): BaseScreen("pine_mc") {
    private lateinit var groups: ArrayList<BranchGroup>

    /**
     * The period is fixed when the tree is built, so later timeScale changes reach the motion only
     * through BranchGroup.sway, which multiplies by timeScale.
     */
    private val frameTimer = Timer((AdsState.timeScale * 33.333332f).toLong())

    private val tickListener =
        object : ChangeListener<Any> {
            fun onTick(e: Timer) {
                for (i in 0..<this@PineTree.groups.size) {
                    this@PineTree.groups.get(i).sway()
                }

            }

            override fun onEvent(event: Any) {
                this.onTick(event as Timer)
            }

        }

    init {

        this.frameTimer.onTick.add(this.tickListener)

        this.addChild(SnowLandscapePart("trunk_mc", 400.0f))

    }

    private fun updateBranchState() {
        updateWind()

    }

    private fun updateWind() {
        var wasThundering = false
        val windDirection = this.context.windSpeed()

        // Zero wind would make each sway call advance nothing, so the timer is stopped.
        wasThundering = this.isPlaying()
        wasThundering = wasThundering && windDirection != 0.0f

        this.frameTimer.setRunning(wasThundering)

    }

    protected override fun onDetached() {
        this.frameTimer.stop()
        // groups stays unset when onAttach returned early because displayObject was null.
        if (!this::groups.isInitialized) {
            return
        }
        for (i in this.groups.indices) {
            this.groups.get(i).detach()
        }

    }

    protected override fun onDispose() {
        this.frameTimer.onTick.remove(this.tickListener)
        this.frameTimer.stop()

    }

    protected override fun onDelta(delta: ContextDelta) {
        if (!this.attached) {
            return
        }
        for (i in this.groups.indices) {
            this.groups.get(i).onContextChange(delta)
        }
        if (!delta.all && !delta.weather) {
            return
        }
        this.updateBranchState()

    }

    protected override fun onActiveChanged(isPlay: Boolean) {
        this.updateWind()

    }

    protected override fun onAttach() {
        if (this.displayObject == null) {
            return
        }
        this.groups = ArrayList<BranchGroup>()
        val groupMcs = ArrayList<DisplayObject>()
        for (i in 0..<this.getContainer().children.size) {
            // The cast throws on a child that is not a container.
            val e = this.getContainer().getChildAt(i) as DisplayObjectContainer?
            if (e != null) {
                if (e.name == "trunk_mc") continue
                groupMcs.add(e)
            }
        }
        for (i in groupMcs.indices) {
            val g = groupMcs.get(i)
            // The scale factor becomes the group's speedFactor, which scales its sway angles and
            // rates.
            val group = BranchGroup(this.context, g as DisplayObjectContainer, this.getScaleFactor())
            this.groups.add(group)
        }
        this.updateBranchState()

    }

    companion object {
    }
}
