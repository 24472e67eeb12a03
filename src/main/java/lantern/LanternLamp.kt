/*
 * Manages one lamp of a lantern: a VerticalStick that swings the lamp clip, a ground-light mask
 * under the lantern body, and two optional replacement views. The first replacement is a heart
 * sprite, used while the context has feature 2. The second is an egg actor, used while an egg hunt
 * is on, eggs are still missing and an egg is set. Lantern calls updateLamp on every tint pass,
 * and it picks which view the stick drives, adds or removes the replacements beside the lamp clip,
 * and toggles the on and off light children. reset undoes the rotation, the stick and the mask on
 * disposal.
 */
package lantern

import app.egg.EggActor
import app.geometry.Vec2
import app.physics.VerticalStick
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.model.landscape.eggHunt.Egg

class LanternLamp(private val host: Lantern, private var lampClip: DisplayObjectContainer, private val offsetX: Float) {

    private var groundLight: DisplayObject? = null
    private var egg: Egg? = null
    private var heartSprite: DisplayObject? = null
    private var flame: EggActor? = null

    private var lightEffect = VerticalStick(lampClip)

    init {
        // Stiffness is a random factor in [0.7, 1.0) times 8, so each lamp gets between 5.6 and
        // just under 8.
        lightEffect.stiffness = (RandomSource.Default.nextFloat() * 0.3f + 0.7f) * 8
        lightEffect.damping = 0.98f

        initGroundLight()
    }

    private fun initGroundLight() {
        val glightMask = host.findChild("LanternGroundLightMask")
                ?: throw IllegalStateException("Required value was null.")
        glightMask.alpha = 0.3f
        // The name includes the lamp clip's name, so the two lamps' masks carry different names.
        glightMask.name = "ground_light_mask_${lampClip.name}"
        val parent = lampClip.parent ?: throw IllegalStateException("Required value was null.")
        val body = parent.getChildByNameOrNull("body") ?: throw IllegalStateException("Required value was null.")
        val tmp = Vec2()
        DisplayUtil.getWorldPosition(body, tmp)
        // For example, a body x of 10, a world x of 100 and an offset of -15 give 10 + 50 - 15 =
        // 45, while y takes the body's world y unchanged.
        glightMask.x =
            body.x + tmp.data[0] / 2 + offsetX

        glightMask.y = tmp.data[1]
        // Index 0 places the mask behind every other child of the parent.
        parent.addChildAt(glightMask, 0)
        groundLight = glightMask
    }

    fun reset() {
        lampClip.rotation = 0f
        lightEffect.dispose()
        removeGroundLight()
    }

    private fun removeGroundLight() {
        val value = groundLight
        // This does nothing when the mask was never attached or is already detached.
        value?.parent?.removeChild(value)
    }

    fun getLightEffect(): VerticalStick {
        return lightEffect
    }

    fun setEgg(e: Egg?) {
        egg = e
    }

    fun updateLamp(bodyTint: FloatArray, lightTint: FloatArray) {
        val world = host.context
        val isHeartEvent = world.hasFeature(2)
        val egg = egg
        val isEggHunt = host.context.eggHuntModel.isEnabled
        // The egg actor appears only if the hunt is on, at least one egg is still missing and this
        // lamp holds an egg.
        val showFlame = isEggHunt && host.context.eggHuntModel.findMissingEggsCount() > 0 && egg != null
        var displayComponent: DisplayObject = lampClip
        // The plain clip hides when either replacement shows, and because the heart branch sets
        // displayComponent, the swing follows the heart even when the egg shows too.
        lampClip.isVisible = !isHeartEvent && !showFlame
        if (isHeartEvent) {
            val hl = heartSprite
            // The heart sprite is looked up and attached once, then cached, and later passes only
            // move it onto the lamp clip.
            val heartLantern = hl ?: (host.findChild("HeartLantern")
                ?: throw IllegalStateException("Required value was null."))
            if (hl == null) {
                lampClip.parent?.addChild(heartLantern)
                heartSprite = heartLantern
            }
            heartLantern.x = lampClip.x
            heartLantern.y = lampClip.y
            displayComponent = heartLantern
        }
        // Leaving the heart event detaches the sprite and clears the cache, so it is looked up
        // again next time.
        heartSprite?.let {
            if (!isHeartEvent) {
                if (it.parent != null) {
                    lampClip.parent?.removeChild(it)
                }
                heartSprite = null
            }
        }

        if (showFlame) {
            checkNotNull(egg)
            var eggContainer: DisplayObjectContainer
            if (flame == null) {
                val eggActor = EggActor(egg, host.landscapeView)
                eggContainer = DisplayObjectContainer().apply {
                    addChild(eggActor)
                    lampClip.parent?.addChild(this)
                }
                // The egg is scaled to 65% of the lantern, turned by pi and given the lantern's
                // depth.
                eggActor.scale = host.scale * 0.65f
                eggActor.rotation = Math.PI.toFloat()
                eggActor.distanceMeters = host.distanceMeters
                flame = eggActor
            }
            // The egg is positioned through its wrapping container
            eggContainer = flame!!.parent!!
            eggContainer.x = lampClip.x
            eggContainer.y = lampClip.y + 2 * host.scale
        } else {
            // The wrapper container is removed along with the actor, and flame becomes null.
            flame = flame?.let {
                lampClip.parent?.removeChild(it.parent!!)
                null
            }
        }

        // The swing drives whichever view is showing.
        lightEffect.view = displayComponent

        val isLightOn = host.context.light.isOn

        val bodyView = lampClip.getChildByNameOrNull("body")
        val glowClip = lampClip.getChildByNameOrNull("glow")

        // The light_on, light_off and body children are required, and a missing one throws, while
        // glow is optional.
        val lightOn = lampClip.getChildByNameOrNull("light_on") ?: throw IllegalStateException("Required value was null.")
        val lightOff = lampClip.getChildByNameOrNull("light_off") ?: throw IllegalStateException("Required value was null.")
        if (bodyView == null) throw IllegalStateException("Required value was null.")
        lightOn.isVisible = isLightOn
        lightOff.isVisible = !isLightOn

        bodyView.setColorTransform(bodyTint)
        glowClip?.isVisible = isLightOn
        if (isLightOn) {
            lightOn.setColorTransform(lightTint)
            glowClip?.setColorTransform(lightTint)
        }
        else lightOff.setColorTransform(bodyTint)

        groundLight?.let {
            // The ground light shows only while the light is on and outside the heart event.
            it.isVisible = isLightOn && !isHeartEvent
         }
    }

}
