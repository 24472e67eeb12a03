/*
 * Drives one jumping sea animal: a sprite clipped at y 0, a reflection of that clip, three splash
 * emitters, a touch-ripple point and a splash sound. The constructor places and scales the actor.
 * doAdded must run before a SplashScript or doStageRemoved, because it creates the reflection and
 * splashes they use. playSplash starts a SplashScript, whose onElapsed advances a time-based t
 * that moves the sprite along a parabola, fires splash1 and the sound past 0.65 and splash2 past
 * 0.95, and finishes past 2.5.
 */
package ocean.animal

import app.geometry.BezierMath
import app.geometry.Vec2
import app.landscape4.LandscapeReflection
import app.random.RandomUtil
import app.util.Clock
import app.util.FloatRange
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import water.InteractiveRipple
import water.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import app.thunder.LandscapeContext
import app.thunder.LandscapeContextDelta
import kotlin.math.abs
import kotlin.math.atan
import kotlin.random.Random

open class SplashingAnimal(val oceanLife: OceanLifePart, name: String, val info: AnimalInfo) : LandscapeActor(oceanLife.landscapeView, DisplayObjectContainer()) {
    // Holds the sprite and clips it; also the source of the reflection
    private val clipContainer = DisplayObjectContainer()
    private val sprite: Sprite
    protected val baseScale = 0f
    var jumpHeight = 1f
    lateinit var reflection: LandscapeReflection.Reflection
    private lateinit var splash0: Splash
    private lateinit var splash1: Splash
    private lateinit var splash2: Splash

    init {
        isZOrderUpdateEnabled = true
        worldY = 0f
        // Direction 1 or 2 is picked with equal odds.
        direction = if (Random.nextFloat() < 0.5f) 1 else 2
        worldZ = RandomUtil.valueInRange(info.zRange)
        jumpHeight = RandomUtil.valueInRange(info.jumpHeightRange)

        // Throws if the sprite tree has nothing under this name, and the cast throws if the object
        // is not a Sprite.
        sprite = checkNotNull(oceanLife.spriteTree.createDisplayObject(name)) as Sprite
        clipContainer.addChild(sprite)

        getContainer().addChild(clipContainer)

        val clipScale = 8f
        // Only content with local y between -8 sprite heights and 0 shows, and x spans 8 widths
        // either side, so anything below y 0 is cut off.
        clipContainer.clipRect = Rectangle(
            -sprite.width * clipScale, -sprite.height * clipScale,
            2 * sprite.width * clipScale, sprite.height * clipScale
        )

        val worldSize = Vec2()
        DisplayUtil.getWorldPosition(content, worldSize)

        val defaultPerspectiveHeight = 10f
        // The scale is 10 over the x component that getWorldPosition writes, times length and
        // about 1.5; for example x 20 and length 4 give 10 / 20 * 4 * 1.5 = 3.
        var scalerHeightRatio = defaultPerspectiveHeight / worldSize.components[0]
        scalerHeightRatio = scalerHeightRatio * info.length * 1.5000001f
        scale = scalerHeightRatio
    }

    private val oceanLandscape: LandscapeReflection
        get() = (oceanLife.landscape as OceanLandscape).reflection

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val delta = e.delta as LandscapeContextDelta
        // Only whole-context or light changes alter the tint, so other deltas are ignored.
        if (!delta.all && !delta.light) return
        updateColorTransform()
    }

    override fun updateColorTransform() {
        val colorTransform = content.requestColorTransform()
        // The tint is computed from the context at this actor's worldZ.
        getContext().computeColorTransform(colorTransform, worldZ)
        content.applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()

        updateColorTransform()

        getContext().onChange.add(this::onLandscapeContextChange)

        // The reflection mirrors clipContainer, so it shows only the clipped part of the sprite;
        // doStageRemoved reads this lateinit field and so needs doAdded to have run.
        reflection = LandscapeReflection.Reflection(clipContainer)
        reflection.alpha = 0.4f
        oceanLandscape.addReflection(reflection)

        splash0 = Splash(this)
        splash1 = Splash(this)
        splash2 = Splash(this)
        addChild(splash0)
        addChild(splash1)
        addChild(splash2)
        splash0.alpha = 0.7f
        splash1.alpha = 1f
        splash2.alpha = 0.7f

        splash2.particles.intensity = 1.5f
        splash2.setSpeed(1.9f)
        // splash0 is tilted 45 degrees with the sign of jumpWidth; splash1 and splash2 are
        // centered at 0 and differ only in the second argument.
        splash0.particles.setAngle(Math.signum(info.jumpWidth) * 45, 30f)
        splash1.particles.setAngle(0f, 70f)
        splash2.particles.setAngle(0f, 20f)

        val size = 0.75f
        splash1.particles.scale = size

        // The side splashes are half the main one: 0.75 * 0.5 = 0.375.
        splash0.particles.scale = splash1.particles.scale * 0.5f
        splash2.particles.scale = splash1.particles.scale * 0.5f

        // Sprite width divided by the actor scale; splash1 and splash2 share this distance times
        // splashDistance, while splash0 stays at x 0 and starts at once.
        val distance = sprite.width / scale
        splash1.x = distance * info.splashDistance
        splash2.x = splash1.x
        splash0.start()
    }

    override fun doStageRemoved() {
        // Unsubscribes before the parent teardown, then drops the reflection registered in
        // doAdded.
        getContext().onChange.remove(this::onLandscapeContextChange)
        super.doStageRemoved()
        oceanLandscape.removeReflection(reflection)
    }

    fun playSplash() {
        runScript(SplashScript(this))
    }

    open fun updateScreenX() {
        val probeVector =
            Vec2(getContext().renderer.viewportWidth.toFloat() * Random.nextFloat(), 0f)
        // Picks a random x across the viewport width and converts it into the ocean container's
        // local coordinates.
        screenX = oceanLife.getContainer().globalToLocal(probeVector, probeVector).components[0]
    }

    fun placeOnScreen(screenX: Float, z: Float, distanceRange: Float) {
        // Example: zRange 100 to 300 and distanceRange 0.5 give d_z = 0.5 * 200 * 0.5 = 50, so
        // worldZ lands within 50 of z; the screen x offset is half of a value between -zr and zr.
        val zr = distanceRange * landscapeView.width2
        val d_z = distanceRange * (info.zRange.max - info.zRange.min) * 0.5f
        worldZ = z + RandomUtil.lerp(-d_z, d_z)
        this.screenX = screenX + 0.5f * RandomUtil.lerp(-zr, zr)
        autoSizeAndHitArea()
    }

    override fun doTap(e: PointerEvent) {
    }

    class SplashScript(private val animal: SplashingAnimal) : Actor2dScript(animal) {
        private var rotation = 0f
        private var cacheIndex = -1
        /**
         * Initialized through the model getter below, which reads only the constructor's animal.
         */
        private val cache: InteractiveRipple = model.touchRipples
        private var scaleFactor = 1f
        private var startTime: Long = 0
        private var splashSoundFar: String = "ocean/splash2.ogg"
        private var splashSoundNear: String = "ocean/splash1.ogg"
        private var splashPlayed = false
        private var elapsed = 0f

        private val model: WaterLayer
            get() {
                return animal.oceanLife.water
            }

        override fun onFinish() {
            super.onFinish()
            cache.removePoint(cacheIndex)
        }

        override fun onStart() {
            // Starts level and two sprite heights below y 0, inside the clipped-out area, so
            // nothing shows until onElapsed moves it.
            animal.sprite.rotation = rotation
            animal.sprite.y = animal.sprite.height * 2f
            startTime = Clock.now()
            cacheIndex = cache.addPoint()
            // A longer arc gives a larger scaleFactor and so a slower t in onElapsed.
            scaleFactor = BezierMath.parabolicArcLength(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.jumpHeight) * 2f
        }

        override fun onElapsed(delta: Long) {
            // delta is in milliseconds; elapsed is seconds since the script started.
            elapsed += delta.toFloat() * 0.001f
            animal.splash0.update(elapsed)
            animal.splash1.update(elapsed)
            animal.splash2.update(elapsed)
            if (isPlay) {
                val stage = checkNotNull(animal.stage)
                val renderer = stage.renderer
                animal.splash0.render(renderer, renderer.projectionMatrix)
                animal.splash1.render(renderer, renderer.projectionMatrix)
                animal.splash2.render(renderer, renderer.projectionMatrix)
            }
            // progress of the jump, 0 at the start of the arc and 1 at its end
            val t = elapsed / (animal.info.duration * scaleFactor * 0.25f)
            // u runs from -1 at t 0 to 1 at t 1; with jumpWidth 2, jumpHeight 1 and u 1 the slope
            // is 1 / 4 * 2 * 1 * 1 = 0.5.
            val curvature = 1f / (animal.info.jumpWidth * animal.info.jumpWidth)
            val u = t * 2f - 1f
            val slope = curvature * 2f * u * animal.jumpHeight
            // parabolic arc: height follows u * u - 1, rotation follows the slope
            animal.sprite.y = (u * u - 1f) * animal.sprite.height * animal.jumpHeight
            animal.sprite.y += animal.sprite.height * animal.info.yBias
            animal.sprite.x = animal.sprite.width * t * animal.info.jumpWidth
            animal.sprite.rotation = atan(slope * animal.info.angularDamping) + animal.baseScale

            val store = getActor().worldX
            // Shifts worldX by the sprite's offset so screenX and screenY give the sprite's
            // position for the ripple, then restores it; without the restore the actor would drift
            // every frame.
            getActor().worldX = getActor().worldX + animal.sprite.x * getActor().directionSign
            val ripplePoint: Vec2 =
                Vec2(getActor().screenX, getActor().screenY)
            // Divides the position by width2 and height2 before updating this script's ripple
            // point.
            ripplePoint.components[0] = ripplePoint.components[0] / model.landscapeView.width2
            ripplePoint.components[1] = ripplePoint.components[1] / model.landscapeView.height2
            cache.updatePoint(model, ripplePoint, cacheIndex)
            getActor().worldX = store

            // Runs once; when the water is not liquid, neither splash1 nor the sound fires.
            if (!splashPlayed && t > 0.65f && model.waterKind == WaterLayer.WaterKind.LIQUID) {
                animal.splash1.start()

                splashPlayed = true
                val soundPool = checkNotNull(animal.landscapeView.context.soundPool)
                val canHear = animal.info.length > 10
                val sound = if (canHear) splashSoundNear else splashSoundFar
                // Example: worldZ 250 gives 0.5, squared 0.25, times 0.5 and the near factor 0.7
                // gives 0.0875; the pan maps screenX 0 to width2 onto -1 to 1.
                val volume = 1 - animal.worldZ / 500f
                val volumeRefined = volume * volume
                soundPool.playSound(sound, volumeRefined * .5f * if (canHear) .7f else .4f, getActor().screenX / animal.landscapeView.width2 * 2 - 1)
            }
            // Starts whenever splash2 is inactive after t 0.95.
            if (!animal.splash2.isActive && t > 0.95f) {
                animal.splash2.start()
            }

            // After t 2.5 the script finishes and the actor reports that it exited.
            if (t > 2.5f) {
                finish()
                getActor().exited()
            }
        }
    }

    companion object {
        /**
         * zRange and jumpHeightRange are sampled in the constructor; length scales the sprite and
         * picks the near sound above 10; duration, jumpWidth, angularDamping and yBias shape the
         * arc; splashDistance places splash1 and splash2.
         */
        data class AnimalInfo(
            val delay: Float,
            val zRange: FloatRange,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: FloatRange,
            val yBias: Float,
            val splashDistance: Float
        )
    }
}
