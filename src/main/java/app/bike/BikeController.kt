/*
 * Mounts a bike clip on a character and drives the pedaling from the character's speed. attach()
 * places the bike in the "Bike" armature, moves the lamp and an optional headlight onto the
 * character, sets the bell tap sounds and subscribes three listeners, which the disposal listener
 * later removes. Each tap passes a new speed to applySpeed, which sets the animation time scale
 * and wheelAngle. ManBikeState reads wheelAngle to turn the crank. Landscape light changes rerun
 * updateLighting.
 */
package app.bike

import app.geometry.Vec2
import app.landscape4.LandscapeView
import app.thunder.ContextDelta
import man.script.BoyCreature
import man.script.Man
import man.script.ManBody
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SpriteTree
import app.util.CacheBuster

class BikeController(private val spriteTree: SpriteTree, private val landscape: LandscapeView?, private val man: Man, private val bikeClip: DisplayObjectContainer) {
    private var headLight: DisplayObject? = null
    private var bellIndex = 0
    /**
     * Extra factor in the wheel angle. attach sets it to 0.95 for a BoyCreature; otherwise it
     * stays 1.
     */
    private var scale = 1f
    @JvmField
    var wheelAngle = 1f
    /**
     * Looked up once at construction. attach later adds this same child to the character, and
     * updateLighting keeps tinting it there.
     */
    private val lamp: DisplayObject = bikeClip.getChildByName("lamp")

    private val disposeListener = object : ChangeListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            // Removes all three subscriptions that attach adds, including this listener itself.
            man.onTap.remove(tapListener)
            man.onDisposed.remove(this)
            landscape?.context?.onChange?.remove(landscapeListener)
        }
    }

    // Each tap cycles the speed: slow, slow, fast.
    private val tapListener = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            // Indexes 0 and 1 give half the character's size and index 2 gives four times it, so
            // the pattern repeats every three taps.
            var speed = 0f
            if (bellIndex % 3 == 0) {
                speed = man.size / 2f
            }
            if (bellIndex % 3 == 1) {
                speed = man.size / 2f
            }
            if (bellIndex % 3 == 2) {
                speed = man.size * 4f
            }
            applySpeed(speed)
            bellIndex++
        }
    }

    private val landscapeListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val deltaPayload = value.delta as ContextDelta
            // Only deltas flagged as a full change or a light change cause a retint.
            if (!deltaPayload.all && !deltaPayload.light) {
                return
            }
            updateLighting()
        }
    }

    fun getClip(): DisplayObjectContainer = bikeClip

    fun attach() {
        if (man is BoyCreature) {
            scale = 0.95f
            bikeClip.scaleX = 0.7214391f
            bikeClip.scaleY = 0.7214391f
        }
        val manBody = man.bodyInstance as ManBody
        manBody.selectArmature("Bike")
        manBody.setTrackName("default")
        bikeClip.x = 0f
        bikeClip.y = 0f
        val requireArmature = manBody.requireArmature()
        val displayObject = requireArmature.requireBone("LegRight").getDisplay() as DisplayObject
        val display = requireArmature.display
        // The bike goes one index above the right leg's display, so it draws over it. If that
        // display is not found, indexOf returns -1 and the bike lands at index 0.
        display.addChildAt(bikeClip, display.children.indexOf(displayObject) + 1)
        val clipLamp = bikeClip.getChildByName("lamp")
        // The same vector is the input and output of each conversion, carrying the lamp from bike
        // space to character space so it keeps its on-screen spot.
        val vec2LampPosition = Vec2(clipLamp.x, clipLamp.y)
        val convertedLampPosition = bikeClip.localToGlobal(vec2LampPosition, vec2LampPosition)
        val lampPosition = man.globalToLocal(convertedLampPosition, convertedLampPosition)
        clipLamp.x = lampPosition.coords[0]
        clipLamp.y = lampPosition.coords[1]
        man.addChild(clipLamp)
        if (landscape != null) {
            // Headlight offset in bike coordinates, scaled by speedFactor. With speedFactor 1 it
            // sits at (-47.5, -82) before conversion.
            vec2LampPosition.coords[0] = man.speedFactor * -47.5f
            vec2LampPosition.coords[1] = man.speedFactor * -82.0f
            val convertedLightPosition = bikeClip.localToGlobal(vec2LampPosition, vec2LampPosition)
            val lightPosition = man.globalToLocal(convertedLightPosition, convertedLightPosition)
            val headLightSprite = spriteTree.getDisplayObject("HeadLight")
            headLightSprite.scaleX = man.speedFactor
            headLightSprite.scaleY = man.speedFactor
            headLightSprite.x = lightPosition.coords[0]
            headLightSprite.y = lightPosition.coords[1]
            headLightSprite.name = "head_light"
            headLightSprite.alpha = 0.7f
            man.addChild(headLightSprite)
            headLight = headLightSprite
        }
        updateLighting()
        val arrayList = ArrayList<String>()
        for (i in 0..1) {
            arrayList.add("bike_bell-" + CacheBuster.formatNumber(i + 1))
        }
        man.tapSounds = arrayList.toTypedArray()
        landscape?.context?.onChange?.add(landscapeListener)
        man.onDisposed.add(disposeListener)
        man.onTap.add(tapListener)
    }

    fun applySpeed(speed: Float) {
        man.setSizeValue(speed)
        // currentSpeedFactor is 1 / (man.scale * speedFactor). For scale 0.5 and speedFactor 2 it
        // is 1, so speed 10 gives a time scale of 38.1.
        val currentBoyScale = 1.0f / man.scale
        val currentSpeedFactor = currentBoyScale / man.speedFactor
        man.bodyInstance.requireArmature().animationState.setTimeScale(3.81f * speed * currentSpeedFactor)
        // Converts degrees to radians and negates the result. Speed 10 with every factor at 1
        // gives -10 degrees, about -0.1745 per millisecond.
        val currentWheelAngle = (-speed * 1f * currentSpeedFactor / bikeClip.scaleX * scale * 3.141592653589793 / 180.0).toFloat()
        wheelAngle = currentWheelAngle
        man.updateVelocityX()
    }

    protected fun updateLighting() {
        // Without a landscape the method does nothing.
        val defined = landscape ?: return
        val farZ = man.worldZ / defined.getTransition().scaleFactor
        val light = defined.context.light
        val light2 = headLight
        if (light2 != null) {
            // The headlight exists only if attach ran with a landscape, and it shows only while
            // the landscape light is on.
            light2.isVisible = light.isOn()
            val requestColorTransform = light2.requestColorTransform()
            defined.context.computeColorTransform(requestColorTransform, farZ, "light")
            light2.applyColorTransform()
        }
        val requestColorTransform2 = lamp.requestColorTransform()
        // The lamp is always tinted, with the "light" key while the light is on and "ground"
        // otherwise.
        val lampColor = if (light.isOn()) "light" else "ground"
        defined.context.computeColorTransform(requestColorTransform2, farZ, lampColor)
        lamp.applyColorTransform()
    }
}
