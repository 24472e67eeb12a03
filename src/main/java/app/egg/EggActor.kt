/*
 * Shows one egg of the egg hunt as a tappable sprite in the landscape, built from the sprite
 * tree's symbol with separately tinted color, spots and outline layers. Its visibility follows one
 * rule, hidden once the egg is found or while the hunt is off, applied at construction and again
 * on every change of the egg. A tap marks the egg found, hides it and plays a bell panned to its
 * screen position. Recoloring runs when the actor is added and on each context change touching
 * light, and doDispose removes all three subscriptions.
 */
package app.egg

import app.dpi.LandscapeStage
import config.FeatureFlags
import app.geometry.Vec2
import app.landscape4.LandscapeView
import app.thunder.LandscapeContextDelta
import app.track.TapListener
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.eggHunt.Egg

open class EggActor(private val egg: Egg, landscapeView: LandscapeView) : LandscapeActor(
    landscapeView,
    checkNotNull(LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree).createDisplayObject("EasterEggSymbol")
) {
    private val colorLayer: DisplayObject
    private val spotsLayer: DisplayObject
    private val outlineLayer: DisplayObject
    private val tapListener = TapListener()
    /**
     * Recomputes the same visibility rule as init, so a found egg or a disabled hunt hides the
     * actor whichever one changes.
     */
    private val onChangeListener = ChangeListener<Any?> {
        isVisible = !egg.isFound && landscapeView.context.eggHuntModel.isEnabled
    }
    private val foundListener = object : TapListener.TapHandler {
        override fun onTap(e: PointerEvent) {
            egg.isFound = (true)
            isVisible = (false)
            playBell()
        }
    }
    private val contextListener = object : ChangeListener<Any?> {
        override fun onEvent(ev: Any?) {
            // Context events can still arrive after disposal, and recoloring a disposed actor is
            // skipped.
            if (isDisposed) return

            val delta = (ev as DeltaEvent).delta as LandscapeContextDelta
            if (delta.all || delta.light) applyEggColor()
        }
    }

    init {
        name = "egg"
        autodispose = true
        // Side in pixels scales with the feature scale: at scale 2 the egg is (2 × 160 × 0.3) = 96
        // pixels square, also used as its hit area.
        val size = (FeatureFlags.getScale() * 160F * 0.3F).toInt()
        autoSizeAndHitArea(size, size)
        egg.onChange.add(onChangeListener)
        colorLayer = getContainer().getChildByName("colorLayer")
        colorLayer.setColorLight(egg.color)
        spotsLayer = getContainer().getChildByName("spots")
        spotsLayer.isVisible = egg.spotsVisible
        spotsLayer.setColorLight(egg.spotColor)
        outlineLayer = getContainer().getChildByName("outline")
        outlineLayer.isVisible = false
        val context = landscapeView.context
        isVisible = (!egg.isFound && context.eggHuntModel.isEnabled)
        // Taps only reach the handler once the actor is interactive, which is set on the next
        // line.
        tapListener.attach(this, foundListener)
        isInteractive = (true)
        context.onChange.add(contextListener)
    }

    override fun doAdded() {
        super.doAdded()
        applyEggColor()
    }

    override fun doDispose() {
        egg.onChange.remove(onChangeListener)
        tapListener.detach()
        landscapeView.context.onChange.remove(contextListener)
        super.doDispose()
    }

    fun getEgg(): Egg {
        return egg
    }

    fun placeInContainer(
        container: DisplayObjectContainer,
        x: kotlin.Float,
        y: kotlin.Float
    ) {
        // The point is scaled into landscape units, lifted to global space from the landscape
        // holder's parent, then brought down into the target container's space; v is reused in
        // place for each step.
        val scale = landscapeVectorScale
        val v = Vec2(x * scale, y * scale)
        val holder = landscapeView.landscapeHolder
        val holderParent = holder.displayObject ?: error("Required value was null.")
        holderParent.localToGlobal(v, v)
        container.globalToLocal(v, v)
        worldX = v.components[0]
        worldY = v.components[1]
    }

    private fun playBell() {
        val soundPool = landscapeView.context.soundPool ?: return
        // Maps screenX across 0..width2 onto a pan of -1..1, so an egg at width2 / 2 plays
        // centred.
        val pan = screenX / landscapeView.width2 * 2 - 1
        soundPool.playSound("core/bike_bell-01", 1F, pan, 0)
    }

    private fun applyEggColor() {
        // The transform is requested, filled for the egg's distance by the context, then applied,
        // in that order.
        val transform = requestColorTransform()
        landscapeView.context.updateColorTransform(
            transform,
            distanceMeters
        )
        applyColorTransform()
    }
}
