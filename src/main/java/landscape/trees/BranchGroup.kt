/*
 * Animates one group of tree parts. Every child of the group except block_mc and p_mc becomes a
 * fluttering branch, while block_mc (or the whole group when it is absent) is the swaying root.
 * Each part starts at a random phase angle. setWind turns the wind speed into the amplitude and
 * rate factors, and sway advances every phase by those factors on each call. Colors come from the
 * season, plus a snow tint in winter, and are reapplied when the context changes.
 */
package landscape.trees

import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.util.AdsState
import app.util.GuideGate
import app.color.ColorVectors
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import kotlin.math.PI
import kotlin.math.sin

internal class BranchGroup(
    landscapeContext: LandscapeContext,
    groupMc: DisplayObjectContainer,
    private var speedFactor: Float
) {
    private val landscapeContext: LandscapeContext
    private var lastWind = 0f
    private val rootBranch: TreeBranch
    private val branches: ArrayList<TreeBranch?>
    private var swayAmplitude = 0f
    private var swayStep = 0f
    private var swingFactor = 1f
    private var flutterFactor = 1f
    /**
     * Snow tint vector. It is recomputed only in winter, so in other seasons snow parts receive
     * whatever it last held.
     */
    private val colorMatrix: FloatArray

    init {
        this.colorMatrix = ColorVectors.createVector()
        branches = ArrayList<TreeBranch?>()
        this.landscapeContext = landscapeContext
        var block: DisplayObject? = groupMc.getChildByNameOrNull("block_mc")
        val parts = ArrayList<DisplayObject>()
        for (i in 0..<groupMc.children.size) {
            val e = groupMc.getChildAt(i)
            if (e === block) continue
            if (e.name == "p_mc") continue
            parts.add(e)
        }
        for (i in 0..<parts.size) {
            val part = parts.get(i)
            val branch: TreeBranch = TreeBranch(part)
            branch.angle = (RandomSource.Default.nextDouble() * 2 * PI).toFloat()
            this.branches.add(branch)
        }
        // block_mc must be a container when present, or this cast throws. Null falls back to the
        // whole group.
        var rootPart: DisplayObjectContainer? = block as DisplayObjectContainer?
        if (rootPart == null) {
            rootPart = groupMc
        }
        val rootBranch = TreeBranch(rootPart)
        rootBranch.angle = (RandomSource.Default.nextDouble() * 2 * PI).toFloat()
        this.rootBranch = rootBranch
        // Applies the current wind and colors at once, so the group looks right before the first
        // sway call.
        this.refresh()
    }

    private fun refresh() {
        val wind = this.landscapeContext.windSpeed()
        this.setWind(wind)
        this.render()
    }

    private fun render() {
        val seasonColorTransform = Stage.Locator.getInstance().requestColorTransform()

        this.landscapeContext.computeColorTransform(seasonColorTransform, 400.0f)


        if (this.landscapeContext.season.id == "winter") {
            this.landscapeContext.computeColorTransform(
                this.colorMatrix,
                400.0f,
                "snow"
            )
        }
        this.rootBranch.applyTransform(seasonColorTransform, this.colorMatrix)

        for (i in this.branches.indices) {
            val branch = this.branches.get(i)
            branch?.applyTransform(seasonColorTransform, this.colorMatrix)
        }
    }

    fun detach() {
    }

    /**
     * Light-only changes just recolor. Changes to everything or to weather also re-read the wind
     * speed.
     */
    fun onContextChange(delta: ContextDelta) {
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                this.render()
            }
            return
        }
        this.refresh()
    }

    fun setWind(target: Float) {
        // lastWind starts at 0, so a first wind of 0 returns here and keeps the defaults: no sway
        // amplitude, zero branch step, and factors of 1.
        if (this.lastWind == target) return
        this.lastWind = target

        // No sway below a wind speed of 5.
        var target = Math.abs(target)
        // The sign is dropped, and speeds under 5 give k = 0, so swayAmplitude is 0 and the root's
        // rotation stays 0.
        var k = if (target < 5.0f) 0.0f else GuideGate.map(target, 5.0f, 10.0f, 0.0f, 2.0f)

        this.swayAmplitude = (k * PI / 180 * this.speedFactor).toFloat()
        // This does not depend on the wind. With speedFactor 1 it is 5° ≈ 0.0873 rad, the largest
        // rotation any branch reaches.
        this.swayStep = (5 * PI / 180 * this.speedFactor).toFloat()
        this.swingFactor = GuideGate.map(target, 5.0f, 10.0f, 0.5f, 0.75f) * this.speedFactor
        this.flutterFactor = GuideGate.map(target, 5.0f, 10.0f, 1.0f, 1.5f) * this.speedFactor
    }

    fun sway() {
        // The phase advance per call grows with |wind|. For example, wind 10 at timeScale 1 moves
        // the root phase by 10 × swingFactor degrees.
        var value = Math.abs(this.lastWind)
        // Multiplying by timeScale keeps the angular speed per real second steady when the tick
        // period is scaled.
        val normalizedFrameTime = value * AdsState.timeScale
        value = normalizedFrameTime.toFloat()

        var branch = this.rootBranch

        var rotation = branch.angle
        rotation = (rotation + this.swingFactor * value * PI / 180).toFloat()
        branch.angle = rotation

        // sin keeps the root's rotation within ±swayAmplitude.
        val treetopAngle = sin(rotation.toDouble()) * this.swayAmplitude
        this.rootBranch.setRotation(treetopAngle.toFloat())

        val angleStep = (value * this.flutterFactor * PI / 180).toFloat()

        for (i: Int in branches.indices) {
            // The constructor adds only non-null branches, so this assertion holds.
            branch = branches.get(i)!!

            branch.angle += angleStep
            // Every branch advances by the same step from its own random start, so branches swing
            // out of step with each other.
            val branchRotation = (sin(branch.angle.toDouble()) * this.swayStep).toFloat()
            branch.setRotation(branchRotation)
        }
    }
}
