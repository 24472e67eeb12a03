/*
 * A street car actor drawn as a carriage. When added to the stage, its two wheels get random
 * angles and its hit area is widened to a minimum size. Each tap is counted, and onTap plays a
 * randomly numbered "baby-" sound. While state is 0, each tick advances the actor by the tick's
 * timestamp.
 */
package welrivex

import config.FeatureFlags
import app.geometry.Vec2
import app.random.RandomUtil
import app.sound2.HonkSoundNames
import app.street.actor.CarActor
import app.palette.PaletteColors as AuthorItemSource
import app.util.CacheBuster as UiUtil
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import galvira.StreetLife
import kotlin.random.Random

class CarriageSymbol(welriVex: StreetLife) : CarActor(welriVex, "CarriageSymbol", 0.35f) {
    private var tapCount = 0


    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Both wheels start at a random angle
        val front = checkNotNull(wheel1RotatedPart)
        // A random fraction of 360 degrees converted to radians, giving an angle between 0 and 2π.
        front.rotation = (Random.nextFloat() * 360f * Math.PI / 180.0).toFloat()
        val wheel = checkNotNull(wheel2RotatedPart)
        wheel.rotation = (Random.nextFloat() * 360f * Math.PI / 180.0).toFloat()

        // The hit area is at least 30 density-scaled pixels on each side
        val w = FeatureFlags.getScale()
        val mm = 30f
        val hitHeightPx = (FeatureFlags.getScale() * mm).toInt()
        val dim = Vec2()
        DisplayUtil.getWorldPosition(this.content, dim)
        width = dim.components[0] * scale
        height = dim.components[1] * scale
        // Each side is raised to at least 30 scaled units divided by the actor's scale. For
        // example, getScale 2 and actor scale 0.5 give a minimum of 60 / 0.5 = 120.
        dim.components[0] = Math.max(dim.components[0], (w * mm).toInt() / scale)
        dim.components[1] = Math.max(dim.components[1], hitHeightPx / scale)

        // Centred horizontally and reaching upward from the origin by its full height.
        hitRect = Rectangle(-dim.components[0] / 2f, -dim.components[1], dim.components[0], dim.components[1])
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        // The count is kept here and nothing shown reads it.
        tapCount++
    }

    override fun onStageEntered() {
    }

    override fun tick(timeStamp: Long) {
        super.tick(timeStamp)
        if (state == 0) {
            advance(timeStamp.toFloat())
        }
    }

    override fun onTap() {
        // RandomUtil.lerp(1, 10) picks the sound index that formatIndex turns into the
        // "baby-" suffix.
        playSound("baby-" + UiUtil.formatNumber(RandomUtil.randomInt(1, 10)), 0.7f)
    }

    init {
        setBaseSize(85f)
        wheelRadius = 11.975f
        colorLayerIndex1 = RandomUtil.pickRandomInt(AuthorItemSource.colors)
        defaultNames = HonkSoundNames.INSTANCE.soundNames
    }
}
