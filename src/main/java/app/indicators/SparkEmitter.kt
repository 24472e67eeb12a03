/*
 * Runs a box of sparkle sprites that fade in and out while growing, driven by the renderer's frame
 * timer. start() subscribes sparkTicker to that timer and adds a first spark. Each tick advances
 * every child's phase, stored in its data field, and moves a spark that finishes a cycle to a new
 * random spot or retires it when too little lifetime is left. New sparks are spawned on a
 * countdown up to maxSparkCount. A lifetimeLeft of -1 means no limit; otherwise the emitter calls
 * stop() when it runs out, which unsubscribes and, with removeOnFinish, detaches the box from its
 * parent.
 */
package app.indicators

import app.dpi.LandscapeStage
import app.thunder.LandscapeContext
import app.track.UiBox
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.logDebug
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureSprite as Sprite
import timer.FrameTimer
import kotlin.math.abs

class SparkEmitter(val landscapeContext: LandscapeContext) : UiBox() {
    private lateinit var ticker: FrameTimer
    /**
     * Per-frame update; the emitted value is ignored and the step is taken from the frame timer's
     * delta.
     */
    private val sparkTicker = object : ChangeListener<Long> {
        override fun onEvent(value: Long) {
            var elapsedMs = landscapeContext.renderer.frameTimer.delta
            // Clamps the step to 100 ms, so a 2 s stall advances phases by only 100/3000 of a
            // cycle instead of skipping whole cycles.
            if (elapsedMs > 100) elapsedMs = 100L
            // Removal is deferred until after the loop so that children is not changed while it is
            // being iterated.
            var toRemove: MutableList<DisplayObject>? = null
            (children).forEach { child ->
                val spark = child
                // data holds the spark's phase from 0 to 1 over one animationDuration; at 16 ms
                // per frame and 3000 ms it grows by about 0.0053 per tick.
                var d = (spark.data as Float) + (elapsedMs.toFloat() / animationDuration)
                if (d > 1f) {
                    // not enough lifetime left for another cycle, so the spark is retired
                    val isLastSpark = lifetimeLeft != -1L && lifetimeLeft < animationDuration
                    if (isLastSpark) {
                        if (toRemove == null) {
                            toRemove = ArrayList()
                        }
                        toRemove!!.add(spark)
                        return@forEach
                    }
                    // Otherwise the spark is reused: it moves to a new random spot and its phase
                    // restarts at 0.
                    placeSpark(spark as Sprite)
                    d = 0f
                }
                spark.data = d
                // Alpha rises and falls linearly, peaking mid-cycle: d=0.25 gives
                // (1-0.5)*0.45=0.225, d=0.5 gives the full 0.45, and d=0 or 1 gives 0.
                val alpha = (1 - abs(d - 0.5f) * 2 * 1) * alphaMultiplier
                // Scale grows linearly from scaleStart to scaleEnd; with 3 and 7, d=0.5 gives 5.
                val scale = scaleStart + (scaleEnd - scaleStart) * d
                spark.scaleX = scale
                spark.scaleY = scale
                spark.alpha = alpha
            }

            if (toRemove != null) {
                for (spark in toRemove!!) {
                    removeChild(spark)
                }
            }

            // Spawns only below maxSparkCount and, under a time limit, only while a whole cycle
            // still fits into the remaining lifetime.
            var alive = children.size < maxSparkCount
            if (alive && lifetimeLeft != -1L) {
                alive = animationDuration < lifetimeLeft
            }
            if (alive) {
                // -1 marks that no countdown is running; with cycleDuration 1000 and maxSparkCount
                // 10, a new spark comes every 100 ms.
                if (spawnCountdown == -1L) {
                    spawnCountdown = this@SparkEmitter.cycleDuration / maxSparkCount
                }
                if (spawnCountdown != -1L) {
                    spawnCountdown -= elapsedMs
                    if (spawnCountdown < 0) {
                        spawnCountdown = -1L
                        addSpark()
                    }
                }
            }

            // -1 means endless; otherwise the emitter stops itself once lifetimeLeft reaches zero
            // or below.
            if (lifetimeLeft != -1L) {
                lifetimeLeft -= elapsedMs
                if (lifetimeLeft <= 0) {
                    stop()
                }
            }
        }
    }
    private var spawnCountdown = -1L
    private var running: Boolean = false
    var animationDuration = 3000L
        private set
    var cycleDuration = 1000L
        private set
    var initialDelay = -1L
    var alphaMultiplier = 0.45f
    private var removeOnFinish = true
    var maxSparkCount = 10
    var scaleStart = 3f
    var scaleEnd = 7f
    private var lifetimeLeft = -1L
    lateinit var sparkSymbol: String

    /**
     * With the pivot centered, x stays within half a sprite width of each side, so a box of width
     * 200 and a 20-wide spark gives x in 10..190; y spans the full height.
     */
    private fun placeSpark(spark: Sprite) {
        val xMin = spark.width / 2
        val xRange = width - spark.width
        val rnd = RandomSource.Default
        spark.x = xMin + xRange * rnd.nextFloat()
        spark.y = height * rnd.nextFloat()
    }

    private fun addSpark() {
        // Spark textures come from the shared landscape sprite tree; if it is null, this throws.
        val atlas = LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree
            ?: throw IllegalStateException("Required value was null.")
        val spark = atlas.createDisplayObject(sparkSymbol) as Sprite
        spark.color = 0xffffff
        spark.pivotX = spark.width / 2f
        spark.pivotY = spark.height / 2f
        spark.scaleX = scale
        spark.scaleY = scale
        placeSpark(spark)
        // Starts at phase 0 and invisible, so the spark fades in over the following ticks.
        spark.data = 0f
        spark.alpha = 0f
        addChild(spark)
        logDebug("spark added, count=${children.size}")
    }

    /**
     * Reached from the ticker when the lifetime runs out, or from doStageRemoved.
     */
    fun stop() {
        running = false
        ticker.onTick.remove(sparkTicker)
        if (removeOnFinish) {
            parent?.removeChild(this)
        }
    }

    /**
     * Stops a running emitter when it leaves the stage, so the frame timer no longer holds its
     * listener.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) {
            stop()
        }
    }

    /**
     * initialDelay becomes the total lifetime in ms, with -1 meaning no limit; the emitter must
     * already be on a stage, or this throws.
     */
    fun start() {
        running = true
        lifetimeLeft = initialDelay
        if (stage == null) throw IllegalStateException("Required value was null.")
        ticker = landscapeContext.renderer.frameTimer
        ticker.onTick.add(sparkTicker)
        if (children.size < maxSparkCount) {
            addSpark()
        }
    }
}
