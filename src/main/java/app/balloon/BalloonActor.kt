/*
 * Animates one balloon sprite in the landscape: it drifts sideways with the wind, rises and sinks
 * through a lift model, can wander in depth while flying, and can be dragged by touch. tick moves
 * it each frame, recolors it when depth or the fire timer changes, and destroys it once it leaves
 * the host bounds. Wind and lighting are reapplied on every landscape context event, through a
 * listener that is registered only while the actor is on stage.
 */
package app.balloon

import android.view.MotionEvent
import app.color.ColorVectors
import config.FeatureFlags
import app.geometry.Vec2
import app.util.Clock
import app.util.GuideGate
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.max

class BalloonActor(private val host: SceneItem, dob: DisplayObject) : LandscapeActor(host.landscapeContext, dob) {
    private val colorTransform = ColorVectors.createVector()
    private var lastTime: Long = 0L
    /**
     * Null whenever no drag is active, which makes move events do nothing.
     */
    private var dragOffset: Vec2? = null
    private var accelerationY = 0f
    /**
     * NaN until the first flying tick picks a depth target; that tick only picks it and does not
     * move in depth.
     */
    private var targetZ = Float.NaN
    private var lastZ = 0f
    /**
     * Acceleration is 4.9 * scale minus lift, so lift at exactly 4.9 * scale keeps vy constant.
     */
    private var lift = 0f
    /**
     * Seconds of burner glow left; while it is zero, tick skips recoloring.
     */
    private var fireTimer = 0f
    @JvmField
    var isBlinking = false
    @JvmField
    var isGrounded = false
    @JvmField
    var isFlying = false

    private val stageListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            applyWind()
            updateBalloonColorTransform()
        }
    }

    init {
        balloonCount++
        name = "balloon_$balloonCount"
        val fireFlash = container.getChildByName("fireFlash_mc")
        fireFlash.visible = false
        zOrderUpdateEnabled = true
        val hostScale = host.scale
        scale = hostScale
        val v2 = Vec2()
        DisplayUtil.getWorldPosition(dob, v2)
        width = v2.x
        height = v2.y
        lastTime = Clock.now()
        applyWind()
        interactive = true
    }

    private fun applyWind() {
        // Magnitudes below 2 become 2, and exactly 0 becomes -2 because only a positive value
        // keeps the plus sign. Speed is |d| + d², capped at 130 * landscapeView.scale before the
        // sign is restored: d = 5 gives 30, and d = -12 gives 156, which is capped to 130 at scale
        // 1 and then becomes -130.
        var d = context.windSpeed()
        if (abs(d) < 2) {
            d = if (d > 0) 2f else -2f
        }
        val v = abs(d)
        val sq = d * d
        vx = v + 1 * sq
        val maxVX = 130 * landscapeView.scale
        if (vx > maxVX) vx = maxVX
        if (d < 0) vx = -vx
        // tilt grows with the square of the wind, capped at 10 degrees
        var tmpV = sq / 100
        if (tmpV > 10) {
            tmpV = 10f
        }
        val value = if (d < 0) -tmpV else tmpV
        // The 10 degree cap is reached once |d| exceeds about 31.6.
        rotation = (value * Math.PI / 180.0).toFloat()
    }

    /**
     * Records the current depth in lastZ and relights body, sign, fire and flash for it. The
     * shared colorTransform vector first carries the glow tint that is multiplied into the body,
     * then is overwritten with the "light" transform for the fire parts, so the glow step must
     * stay first.
     */
    private fun updateBalloonColorTransform() {
        val ctx = context
        lastZ = worldZ
        val body = container.getChildByName("body_mc")
        val sign = container.getChildByNameOrNull("sign_mc")
        val fire = container.getChildByName("fire_mc")
        val fireGlow = container.getChildByNameOrNull("fireGlow_mc")
        val fireFlash = container.getChildByName("fireFlash_mc")
        fireFlash.visible = fireTimer != 0f
        val balloonColorTransform = body.requestColorTransform()
        landscapeView.landscapeContext.computeColorTransform(balloonColorTransform, lastZ)
        var glowLevel = 0f
        // With the timer at zero the glow is 0 and the flash is hidden. Otherwise glow follows t
        // through a GuideGate.map segment up to 0.2, a flat 0.8 up to 0.4, then a second
        // GuideGate.map segment.
        if (fireTimer != 0f) {
            val t = 1000 - fireTimer
            glowLevel = when {
                t <= 0.2 -> {
                    val z = GuideGate.map(t, 0f, 0.2f, 0f, 1f)
                    z
                }
                t <= 0.4 -> 1 * 0.8f
                else -> {
                    val k = GuideGate.map(t, 1 * 0.8f, 1f, 1f, 0f)
                    k
                }
            }
            val fireTransform = colorTransform
            ColorVectors.setFrontColor(fireTransform, 0xF5BE4B, 0.1f * glowLevel)
            ColorVectors.multiply(balloonColorTransform, fireTransform)
        }
        val fireTransform = colorTransform
        ctx.computeColorTransform(fireTransform, lastZ, "light")
        val ctfBalloon = fireFlash.requestColorTransform()
        ColorVectors.copy(fireTransform, ctfBalloon)
        ctfBalloon[3] = glowLevel
        fireFlash.applyColorTransform()
        fire.colorTransform = fireTransform
        fireGlow?.colorTransform = fireTransform
        body.applyColorTransform()
        sign?.colorTransform = balloonColorTransform
    }

    /**
     * Keeps the gap between pointer and balloon in parent-local coordinates, so the balloon does
     * not jump under the finger; checkNotNull throws if the balloon is detached.
     */
    private fun startDrag(event: PointerEvent) {
        val p = Vec2(event.x, event.y)
        checkNotNull(parent).globalToLocal(p, p)
        dragOffset = Vec2(screenX - p.x, screenY - p.y)
    }

    private fun stopDrag() {
        dragOffset = null
    }

    /**
     * Y is capped at the bottom of the host bounds plus the scaled height: bounds y 0, height 800
     * and a scaled height of 50 give 850, so a computed 880 becomes 850.
     */
    private fun dragBalloon(event: PointerEvent) {
        val o = dragOffset ?: return
        val g = Vec2(event.x, event.y)
        checkNotNull(parent).globalToLocal(g, g)
        screenX = g.x + o.x
        val heightWithScale = height * dobScale
        val calculatedY = g.y + o.y
        val maxY = host.bounds.y + host.bounds.height + heightWithScale
        screenY = if (calculatedY > maxY) maxY else calculatedY
    }

    private fun removeOffscreen() {
        destroy()
    }

    private fun destroyWithoutParent() {
        if (parent == null) severe("parent is missing")
        destroy()
    }

    override fun doMotion(e: PointerEvent) {
        // Left unhandled so other handlers still receive the event. Actions other than down, up
        // and move are ignored.
        e.handled = false
        when (e.action) {
            MotionEvent.ACTION_DOWN -> startDrag(e)
            MotionEvent.ACTION_UP -> stopDrag()
            MotionEvent.ACTION_MOVE -> dragBalloon(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.landscapeContext.events.addListener(stageListener)
        updateBalloonColorTransform()
    }

    override fun doStageRemoved() {
        landscapeView.landscapeContext.events.removeListener(stageListener)
        super.doStageRemoved()
    }

    fun destroy() {
        dispose()
    }

    /**
     * The cached rectangle starts at the screen position and ends at (width, height) passed
     * through localToGlobal, each axis raised to at least half of FeatureFlags.minHitSize();
     * points outside it fall back to the inherited test.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        var r = hitRect
        if (r == null) {
            r = Rectangle()
            hitRect = r
        }
        r.x = screenX
        r.y = screenY
        val v2 = Vec2(width, height)
        localToGlobal(v2)
        val minWidth = FeatureFlags.minHitSize() * 0.5f
        v2.x = max(minWidth, v2.x)
        v2.y = max(minWidth, v2.y)
        r.width = v2.x - r.x
        r.height = v2.y - r.y
        if (r.contains(x, y)) {
            return true
        }
        return super.hitTest(x, y)
    }

    /**
     * Runs depth, drift, lift, removal checks, then the fire countdown. Each removal returns at
     * once, so a destroyed balloon is not updated further. A delta of 16 ms gives dt 0.016.
     */
    override fun tick(deltaTimeMs: Long) {
        super.tick(deltaTimeMs)
        val dt = deltaTimeMs / 1000f
        val scale = landscapeView.scale
        lastTime = Clock.now()
        if (isFlying) {
            if (targetZ.isNaN()) {
                targetZ = host.nextTargetZ()
            } else {
                // vz steps by 5 per tick toward |vx|, and overshooting the target in either
                // direction picks a new one.
                val v = abs(vx)
                if (vz < v) {
                    vz += 5f
                } else if (vz > v) {
                    vz -= 5f
                }
                if (worldZ < targetZ) {
                    worldZ += vz * dt
                    if (worldZ > targetZ) {
                        targetZ = host.nextTargetZ()
                    }
                } else if (worldZ > targetZ) {
                    worldZ -= vz * dt
                    if (worldZ < targetZ) {
                        targetZ = host.nextTargetZ()
                    }
                }
                // update lighting of body
                if (kotlin.math.abs(worldZ - lastZ) > 100f) {
                    lastZ = worldZ
                    updateBalloonColorTransform()
                }
            }
        }
        val dvx = vx * dt * zScale
        worldX += dvx
        val bounds = host.bounds
        if (isGrounded) {
            accelerationY = 0f
        } else {
            // Near the top, while vy is below -0.1 * scale, acceleration becomes -vy / 3.125. At
            // scale 1 and vy -10, lift is 1.7 and acceleration is 3.2, pushing vy back toward
            // zero.
            if (screenY < 200 * scale && vy < scale * -0.1) {
                lift = 4.9f * scale + vy / 3.125f
            } else {
                if (vy > 0.1 * scale) {
                    lift += (0.1 * scale * dt).toFloat()
                } else if (vy < -1 * scale) {
                    lift -= (0.1 * scale * dt).toFloat()
                } else {
                    if (lift > 4) lift -= (0.1 * scale * dt).toFloat()
                }
            }
            // These clamps override the adjustment above. A very negative vy resets lift to
            // neutral, and a positive vy keeps lift at least 4 * scale. Within 150 * scale of the
            // bottom, lift is at least 5 * scale unless vy is below -scale.
            if (vy < -40 * scale) lift = 4.9f * scale
            if (vy > 0) {
                if (lift < 4 * scale) lift = 4 * scale
            }
            if (bounds.y + bounds.height - screenY < 150 * scale) {
                if (vy > -1 * scale) {
                    if (lift < 5 * scale) lift = 5 * scale
                }
            }
            accelerationY = -lift + 4.9f * scale
        }
        vy += accelerationY * dt * zScale
        // calculate a location to place sprite at
        val dvy = vy * dt
        worldY += dvy
        val objectWidth = width * dobScale
        // Remove balloons which left horizontal landscape bounds
        if (dvx < 0 && screenX + objectWidth / 2 < bounds.x || dvx > 0 && screenX - objectWidth / 2 > bounds.x + bounds.width) {
            removeOffscreen()
            return
        }
        // If balloon is grounded and reached top of screen then remove it.
        if (isGrounded && screenY < bounds.y) {
            destroyWithoutParent()
            return
        }
        // The recolor also runs on the tick the timer reaches zero, which hides the flash.
        if (fireTimer == 0f) return
        fireTimer -= dt
        if (fireTimer < 0) fireTimer = 0f
        updateBalloonColorTransform()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object {
        private var balloonCount: Long = 0
    }
}
