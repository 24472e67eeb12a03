/*
 * Drives a steam locomotive on top of LocomotiveBase. Construction places the engine armature, the
 * engineer and the headlight inside the locomotive container and binds the wheels. maybeTurnAround
 * then creates the smoke and steam emitters and subscribes to the root train's steam changes. Each
 * tick sets the armature's speed and the wheel rotation from the root's vx, and fades the steam
 * once steam is off. updateDepthColorTransform tints every part by depth. The steam emitter has no
 * initialized check, so tick, doPlayChange, onContextDelta, doStageRemoved and
 * updateDepthColorTransform rely on maybeTurnAround having run first.
 */
package app.train

import app.armature.Armature
import app.color.ColorVectors
import app.landscape4.LandscapeView
import app.particle.PuffEmitter
import app.thunder.ContextDelta
import app.util.DirectionUtil
import app.util.FloatRange
import man.script.Man
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class SteamLocomotiveTrain(
    train: Train,
    landscapeView: LandscapeView,
    locoContainer: DisplayObjectContainer,
    private var engineArmature: Armature,
    engineer: Man,
    private val headlight: DisplayObject
) : LocomotiveBase(train, landscapeView, locoContainer) {

    override val loopSoundPath: String get() {
        return loopSoundName
    }

    override val hornSoundPath: String get() {
        return hornSoundName
    }


    /**
     * Assigned only by addSmokePuffs; every reader here checks isInitialized before touching it.
     */
    lateinit var smoke: PuffEmitter
        private set

    private lateinit var steam: PuffEmitter

    private val locomotiveContainer: DisplayObjectContainer = locoContainer

    private val hornSoundName: String = "train/train_horn_01"

    override val hornVolume = 1f

    private val loopSoundName = "train/steam_engine_loop.ogg"

    override val loopVolume = 0.09f

    /**
     * Looked up by name while the object is built; a missing child makes the cast throw.
     */
    private val bodyPart = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
    private val colorPart = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
    private val tenderBlackPart = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
    private val tenderColorPart = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
    private val topPart = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
    private val wheelPart = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer
    private val colorTransform = ColorVectors.createVector()

    /**
     * Steam strength, 1 at full. tick lowers it while steam is off, and applySteamParameters
     * derives rate, puff growth and opacity from it.
     */
    private var speed = 1f

    /**
     * Assigned in init from the wheel3 part, which must contain a child named rotatedPart.
     */
    private var rotatedPart: DisplayObjectContainer

    /**
     * Creates the smoke emitter in a shared container two levels above the train.
     */
    private fun addSmokePuffs() {
        // The holder lives in the root's grandparent and is created only when no child of that
        // name exists there, so trains under the same container can share one.
        var container: DisplayObjectContainer = requireRoot().requireParent().requireParent()
        var puffHolder = container.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (puffHolder == null) {
            puffHolder = DisplayObjectContainer()
            puffHolder.name = "smokePuffContainer"
        }
        container.addChild(puffHolder)

        var tree = requireRoot().spriteTree
        smoke = PuffEmitter(tree?.findTexture("Puff2"), puffHolder)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        val smokeScale: Float = 1.0.toFloat() * landscapeVectorScale
        smoke.scaleX = smokeScale
        smoke.scaleY = smokeScale
        locomotiveContainer.addChildAt(smoke, 0)
        smoke.setScaleFactor(getScaleFactor())
        smoke.setWind(getWind())
        // The emitter copies the current play state after starting, so a paused locomotive starts
        // with paused smoke.
        smoke.start()
        smoke.isPlay = isPlay
    }

    /**
     * Creates the steam emitter in a shared container next to the train.
     */
    private fun addSteamPuffs() {
        // Steam uses the root's direct parent, one level below the container that holds the smoke.
        var container = checkNotNull(requireRoot().parent)
        var puffHolder = container.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (puffHolder == null) {
            puffHolder = DisplayObjectContainer()
            puffHolder.name = "steamPuffContainer"
        }
        container.addChild(puffHolder)

        var tree = requireRoot().spriteTree
        steam = PuffEmitter(tree?.findTexture("Puff2"), puffHolder)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        val smokeScale: Float = 1.0.toFloat() * landscapeVectorScale
        steam.scaleX = smokeScale
        steam.scaleY = smokeScale
        // velocityX is -200 times the sign DirectionUtil gives for the root's direction, so a sign
        // of 1 gives -200.
        steam.velocityX = DirectionUtil.getSignOf(requireRoot().direction).toFloat() * -200f
        steam.velocityY = 0f
        applySteamParameters()
        locomotiveContainer.addChildAt(steam, 0)
        steam.setScaleFactor(getScaleFactor())
        steam.setWind(getWind())
        // Emission starts off and is switched on here only if the root's steam is already on;
        // otherwise playListener turns it on later.
        steam.setEmitting(false)
        steam.isPlay = isPlay
        if (requireRoot().isSteamOn()) {
            steam.start()
            steam.setEmitting(true)
            steam.rate = 1f
        }
    }

    init {
        // The property initializers above, including the part lookups, have already run before
        // this block; playListener is created after it.
        val engineArmature = engineArmature
        engineArmature.animationState.setAnimation("default")
        engineArmature.animationState.setTimeScale(1f)

        val scale = landscapeVectorScale
        val e = engineArmature.display
        e.x = -25.8f * scale
        e.y = -157.35f * scale
        locomotiveContainer.addChildAt(e, locomotiveContainer.children.size - 1)

        depthOffset = 18.725f * scale

        halfWidth = 471f * scale
        bindWheels(locomotiveContainer)

        rotatedPart = wheelPart.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer

        val man = engineer
        man.autodispose = true
        locomotiveContainer.addChildAt(man, 0)
        man.x = 272 * scale
        man.y = -65 * scale

        headlight.x = 30 * scale
        headlight.y = -74 * scale
        headlight.name = "head_light"
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locomotiveContainer.addChild(headlight)
    }

    /**
     * When steam turns on, this enables emission, resets speed to 1 and plays the steam sound.
     * When it turns off, it only resets speed to 1, so tick fades the steam from full strength.
     */
    private val playListener = object : ChangeListener<Boolean> {
        override fun onEvent(isOn: Boolean) {
            if (isOn) {
                steam.setEmitting(isOn)
                updateSpeed(1f)
                train.playSound("train/train_steam", 1f)
            } else {
                updateSpeed(1f)
            }
        }
    }

    private fun getScaleFactor(): Float {
        return landscapeView.getScaleFactor()
    }

    private fun getWind(): Float {
        val wind = getContext().windSpeed()
        // A NaN wind speed is passed on as 0.
        return if (wind.isNaN()) 0f else wind
    }

    override fun doPlayChange(play: Boolean) {
        if (this::smoke.isInitialized) {
            smoke.isPlay = play
        }
        steam.isPlay = play
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        // Unsubscribes from steam changes, then disposes each emitter unless it is already
        // disposed.
        requireRoot().getOnSteamChange().remove(playListener)
        if (::smoke.isInitialized && !smoke.isDisposed) {
            smoke.dispose()
        }
        if (!steam.isDisposed) {
            steam.dispose()
        }
    }

    override fun onContextDelta(delta: ContextDelta) {
        if (this::smoke.isInitialized) {
            smoke.setScaleFactor(getScaleFactor())
            smoke.setWind(getWind())
        }
        steam.setScaleFactor(getScaleFactor())
        steam.setWind(getWind())

        super.onContextDelta(delta)
    }

    /**
     * Creates the smoke and steam emitters and starts listening to the train's steam state.
     */
    override fun maybeTurnAround() {
        // The base behaviour runs before the emitters exist. The listener is added last because it
        // writes to steam, which must already be created.
        super.maybeTurnAround()

        addSmokePuffs()
        addSteamPuffs()

        requireRoot().getOnSteamChange().add(playListener)
    }

    override fun tick(elapsedFrameTime: Long) {
        var engineArmature = engineArmature

        // Armature speed follows the root's speed: vx 0.05 plays at 1x, vx 0.1 at 2x, and vx 0
        // stops it.
        engineArmature.animationState.setTimeScale(requireRoot().vx / 0.05f)

        if (isPlay) {
            engineArmature.advanceTime(elapsedFrameTime)
        }

        // One delta turns both wheels and rotatedPart so they stay in step; its sign follows vx.
        val wheelSpinDelta = -(requireRoot().vx * elapsedFrameTime) * getWheelSpinFactor()
        val frontWheel = this.getLeftWheel()
        if (frontWheel != null) {
            frontWheel.rotation = frontWheel.rotation + wheelSpinDelta
        }
        val rearWheel = this.getRightWheel()
        if (rearWheel != null) {
            rearWheel.rotation = rearWheel.rotation + wheelSpinDelta
        }
        rotatedPart.rotation = rotatedPart.rotation + wheelSpinDelta

        // Fades only while emitting with the root's steam off. With elapsedFrameTime 16, speed
        // drops by 0.016 per tick, so from 1 it goes negative on the 63rd tick. At that point
        // speed resets to 1 and emission stops.
        if (steam.isEmitting() && !requireRoot().isSteamOn() && !speed.isNaN()) {
            updateSpeed(speed - 0.001f * elapsedFrameTime)
            steam.rate = speed * 1f
            if (speed < 0f) {
                updateSpeed(1f)
                steam.setEmitting(false)
            }
        }

        super.tick(elapsedFrameTime)
    }


    private fun updateSpeed(newSpeed: Float) {
        // An unchanged speed returns early, so parameters are recomputed only when it changes.
        if (speed == newSpeed) return
        speed = newSpeed
        applySteamParameters()
    }

    private fun applySteamParameters() {
        steam.rate = speed * 1f
        steam.minLifeTime = 500
        steam.maxLifeTime = 800

        val minScale = 10f
        val maxScale = 48f
        steam.sizeRange = FloatRange(minScale, maxScale)

        // spread equals scaleSpeed, so the range runs from 0 to twice scaleSpeed: speed 1 gives 0
        // to 1.5, and speed 0 gives 0 to 0.5.
        val scaleSpeed = 0.25f + 0.5f * speed
        val spread = scaleSpeed / 100 * 100
        steam.scaleSpeedRange = FloatRange(scaleSpeed - spread, scaleSpeed + spread)

        // Start opacity is 0.4 at speed 1 and 0.2 at speed 0.
        val opacityStart = 0.2f + 0.2f * speed
        steam.startAlpha = opacityStart
    }

    override fun updateDepthColorTransform() {
        if (stage != null) {

            val wz = worldZ
            // Depth is divided by the transition's scale factor: worldZ 200 with a factor of 2
            // gives relZ 100.
            val relZ = wz / landscapeView.getTransition().scaleFactor

            getContext().computeColorTransform(colorTransform, relZ)

            if (this::smoke.isInitialized) {
                val puffView = smoke.content

                val colorTransformMe = puffView.requestColorTransform()
                // Smoke gets a fixed tint, which is then multiplied by the depth transform.
                ColorVectors.setTint(colorTransformMe, 0x6E6D68)
                ColorVectors.multiply(colorTransformMe, colorTransform, colorTransformMe)
                puffView.applyColorTransform()
            }

            steam.content.setColorTransform(colorTransform)
            bodyPart.setColorTransform(colorTransform)
            colorPart.setColorTransform(colorTransform)
            tenderBlackPart.setColorTransform(colorTransform)
            tenderColorPart.setColorTransform(colorTransform)
            topPart.setColorTransform(colorTransform)

            engineArmature.display.setColorTransform(colorTransform)

            var front = this.leftBogie
            if (front != null) {
                front.setColorTransform(colorTransform)
            }
            val back = this.rightBogie
            if (back != null) {
                back.setColorTransform(colorTransform)
            }
            wheelPart.setColorTransform(colorTransform)

            // The headlight shows only while the context light is on. It then takes the "light"
            // variant of the depth transform rather than the shared one.
            headlight.isVisible = getContext().light.isOn()
            if (headlight.isVisible) {
                val timeColor = headlight.requestColorTransform()
                getContext().computeColorTransform(timeColor, relZ, "light")
                headlight.applyColorTransform()
            }
        }

    }

}
