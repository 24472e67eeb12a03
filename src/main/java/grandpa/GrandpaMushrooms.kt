/*
 * Runs grandpa's mushroom hunt: each think cycle either stops for a mushroom or picks a heading
 * and step length, clips the step against the viewport side edges and the arena borders, then
 * queues a walk command. The pendingPluck flag makes thinking alternate between walks and mushroom
 * stops. Clipping produces Impact objects. A soft impact only shortens the step; a hard one runs
 * its own act(), where BorderImpact searches for a free turn and ViewportImpact walks off screen
 * and then respawns grandpa at a side edge or sends him home. onStart installs the mushroom pose
 * set and home animations and queues the entry actions, onFinish clears them, and checkTooFarOut
 * guards positions after moves and respawns.
 */
package grandpa

import actor.actions.CommandGo
import actor.actions.IdleAction
import app.animation.LegPair
import app.animation.LoadParams as Structure
import village.sprite.WeatherPartRegistry
import app.arena.CompassHelper.INSTANCE as CompassHelper
import geometry.GeometryUtils
import app.landscape4.LandscapeView2 as LandscapeNest
import app.cache.NameHasher as NameGenerator
import app.random.RandomUtil
import report.ErrorReporter
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import app.util.BuildConfig
import app.util.DirectionUtil
import app.util.GuideGate
import app.geometry.Line
import app.geometry.Vec2
import village.AnimationActions
import village.HomeAnimNames
import village.NewHomeInCommand
import village.NewHomeOutCommand
import village.VillageActor
import kotlin.random.Random

class GrandpaMushrooms : GrandpaBase("grandpa_mushrooms") {

    override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        // Because && binds tighter than ||, every mushrooms/idle animation is allowed; a
        // mushrooms/walk animation is allowed only when it is not a home_ transition.
        return baseAnim.startsWith("mushrooms/walk") && !baseAnim.contains("home_") || baseAnim.startsWith("mushrooms/idle")
    }

    /**
     * Set with a 50% chance at the end of a walking think and consumed by the next onThink, so two
     * mushroom stops never come back to back.
     */
    private var pendingPluck = false

    /**
     * Three minutes; ViewportImpact compares elapsedSeconds * 1000 with it to decide whether an
     * exit while direction is 1 ends the script.
     */
    private val offViewportTimeoutMs = 3 * 60 * 1000L

    override fun onThink() {
        if (pendingPluck) {
            pendingPluck = false
            lookForMushroom()
            return
        }
        pendingPluck = Random.nextFloat() < 0.5f
        checkTooFarOut()
        val nextAngle = chooseNextAngle()
        // Horizontal headings get a step of 100 to 400 units and all other headings 50 to 75,
        // passed as the length to deltaForAngle.
        var vec2 = if (CompassHelper.isHorizontal(nextAngle)) {
            human.deltaForAngle(nextAngle, Random.nextFloat() * 300f + 100f)
        } else {
            human.deltaForAngle(nextAngle, Random.nextFloat() * 25f + 50f)
        }
        val start = human.getWorldPositionXZ()
        val currentAngle = (arenaActor as? VillageActor)?.currentAngleText

        p("doThinking(), delta=$vec2, pos=$start, currentAngle=$currentAngle, nextAngle=$nextAngle")

        // An impact replaces the planned delta; a hard impact runs its own reaction instead of the
        // plain step, so no extra step is queued.
        val impact = findBestImpact(vec2)
        if (impact != null) {
            val isHard = impact.isHard
            p("impact=$impact, isHard=$isHard")
            vec2 = impact.delta
            // Only logs; the over-long delta is still used.
            if (impact.isHit && vec2.length() > 500f) {
                severe("impact delta length is too long")
            }
            if (impact.isHard) {
                impact.run()
                return
            }
        }
        p("before stepgo")
        addStepGo(grandpa.getWorldPositionXZ() + vec2)
        p("after stepgo")
    }


    override fun isAvailable(): Boolean {
        // Available only while the environment is unlocked and the season is summer or autumn.
        return !environment.isLocked && (getSeason() == "summer" || getSeason() == "autumn")
    }

    /**
     * Merges the two clipping checks: a missing result defers to the other one, and when both hit,
     * the shorter delta wins. For example, a side delta of 80 against a border delta of 120
     * returns the side impact. Any case not returned earlier falls through to the border impact.
     */
    private fun findBestImpact(vec2: Vec2): Impact? {
        var sideImpact: Impact? = findSideImpact(vec2)
        var borderImpact: Impact? = findBorderImpact(vec2)
        if (sideImpact == null && borderImpact == null) return null
        if (sideImpact == null) return borderImpact
        if (borderImpact == null) return sideImpact
        if (sideImpact.isHit && borderImpact.isHit) {
            val deltaSide = sideImpact.delta
            val sideDistance = deltaSide.length()
            val borderDelta = borderImpact.delta
            val borderDistance = borderDelta.length()
            if (sideDistance < borderDistance) return sideImpact
        } else if (borderImpact.isHit && !sideImpact.isHit) {
            return sideImpact
        }

        return borderImpact
    }

    /**
     * In 20% of calls a pause comes first: a 1 to 3 s delay in 80% of those, otherwise a turn plus
     * the look_for animation. 80% of these pauses then end the call, so 16% of all calls never
     * reach a pluck.
     */
    private fun lookForMushroom() {
        if (Random.nextFloat() < 0.2f) {
            if (Random.nextFloat() < 0.8f) {
                addDelay((RandomUtil.lerp(1f, 3f) * 1000).toLong())
            } else {
                addTurnToDirection()
                addPlay("mushrooms/look_for")
            }
            if (Random.nextFloat() < 0.8f) {
                return
            }
        }

        // 70% of the remaining calls pluck a mushroom; the rest play a kick animation or
        // it_seemed.
        val plucked = Random.nextFloat() < 0.7f
        var mushroom: String? = null
        val animation: String
        if (plucked) {
            // The default mushroom is chosen 5% of the time; otherwise the pick is uniform over
            // mushroomNamesTail.
            val name = if (Random.nextFloat() < .05f) {
                defaultMushroom
            } else {
                mushroomNamesTail[Random.nextInt(mushroomNamesTail.size)]
            }
            mushroom = name
            val isRareMushroom = rareMushrooms.contains(name)

            if (!isRareMushroom) {
                // Only the default mushroom can get pluck_fun, with an 80% chance; other common
                // ones get pluck_surprise with a 40% chance and plain pluck otherwise.
                if (mushroom == defaultMushroom && Random.nextFloat() < 0.8f) {
                    animation = "mushrooms/pluck_fun"
                } else if (Random.nextFloat() < 0.4f) {
                    animation = "mushrooms/pluck_surprise"
                } else {
                    animation = "mushrooms/pluck"
                }
            } else {
                // Rare mushrooms choose only between pluck and throw_away.
                animation = RandomUtil.selectRequiredPair(0.4f to "mushrooms/pluck", 0.1f to "mushrooms/throw_away")
            }
        } else {
            animation = RandomUtil.selectRequiredPair(0.5f to pickKickAnimation(), 0.5f to "mushrooms/it_seemed")
        }
        addTurnToDirection()
        if (plucked) {
            checkNotNull(mushroom)
            // The callbacks are queued around the play, so the mushroom attachment is shown only
            // while the pluck animation runs and is swapped back to the empty name afterwards.
            addCallback { grandpa.spineObject.setAttachment("mushroom", mushroom) }
            addPlay(animation)
            addCallback { grandpa.spineObject.setAttachment("mushroom", "") }
        } else {
            addPlay(animation)
        }
    }

    /**
     * Overrides the name only while the base animation is walk.
     */
    override fun getAnimationName(turnAngle: Float, isSmallAngle: Boolean): String {
        if (arenaActor.currentBaseAnimation == "walk") {
            val angle = 360f
            // The turn is negated unless it is a small angle, then brought into 0..360. For
            // example, turnAngle 30 with isSmallAngle false gives (-30 + 360) % 360 = 330, which
            // rounds to 315 before the direction lookup.
            val angleValue = (turnAngle * (if (isSmallAngle) 1f else -1f) + angle) % angle
            val roundedAngle = CompassHelper.roundToNearest45(angleValue)
            val dirInfo = CompassHelper.getDirectionInfo(roundedAngle)
            return "mushrooms/walk/${dirInfo.first}"
        }
        return super.getAnimationName(turnAngle, isSmallAngle)
    }

    override val scale2: Float
        get() = 2f

    /**
     * Clears the pose set and home animations that onStart installed.
     */
    override fun onFinish() {
        p("GrandpaMushrooms.doFinish()")
        grandpa.poseSet = null
        grandpa.nextScript = null
    }

    override fun onStart() {
        p("GrandpaMushrooms.doStart()")
        // Builds the mushroom pose set. The anchor offsets are scaled by the actor's world scale,
        // so they follow the current zoom.
        val structure = Structure()
        structure.name = "mushrooms"
        val info = WeatherPartRegistry()
        info.scale = 0.55f
        info.minValue = 7
        info.maxValue = 5
        info.leftAnchor = LegPair(arenaActor.worldScale * 8f)
        info.rightAnchor = LegPair(arenaActor.worldScale * 6.1f)
        // Both maps hold entries only for diagonal orientation, with a front and a back leg pair.
        info.currentMap = mapOf(
            app.arena.CompassHelper.AxisOrientation.DIAGONAL to mapOf(
                app.arena.CompassHelper.DirectionCategory.FRONT to LegPair(Vec2(.55f, 4.95f) * grandpa.worldScale),
                app.arena.CompassHelper.DirectionCategory.BACK to LegPair(Vec2(11.13f, 3.5f) * grandpa.worldScale)
            )
        )

        info.forecastMap = mapOf(
            app.arena.CompassHelper.AxisOrientation.DIAGONAL to mapOf(
                app.arena.CompassHelper.DirectionCategory.FRONT to LegPair(Vec2(3.57f, 3f) * grandpa.worldScale),
                app.arena.CompassHelper.DirectionCategory.BACK to LegPair(Vec2(2.17f, 1.28f) * grandpa.worldScale)
            )
        )

        structure.location = info
        structure.description = "mushrooms/rotation/180"
        val options = Structure.Settings2()
        options.setEnabled(false)
        options.setExpanded(true)
        structure.settings = options

        // The pose set and home animations are assigned before the base animation and direction,
        // which the later actions and getAnimationName read.
        grandpa.poseSet = structure

        grandpa.nextScript = HomeAnimNames("mushrooms/home_out", "mushrooms/home_in")

        grandpa.baseAnimation = "walk"
        grandpa.direction = 2
        // With flag 1, grandpa is placed standing 200 units below the top Z line. Otherwise the
        // idle, spawn, home-out and animation-event actions are queued in that order.
        if (hasFlag(1)) {
            human.setStand(1)
            moveToWorld(Vec2(0f, villageArena.imageScript.topZ.value - 200f))
            MpLogger.rd
        } else {
            add(IdleAction())
            add(SpawnCommand())
            add(NewHomeOutCommand())
            add(AnimationActions.AnimationEvent())
        }
    }

    /**
     * Ends the script: turns, idles, plays the home-in command and finishes. ViewportImpact uses
     * it after the off-viewport timeout.
     */
    private fun addStartActors() {
        val turn = CommandGo(2, Vec2(0f, 0f))
        turn.setTurnDirection(1)
        add(turn)
        add(IdleAction())
        add(NewHomeInCommand())
        addFinish()
    }

    private fun addStepGo(dst: Vec2) {
        p("addStepGo(), dst=$dst")
        // Each step walks to an absolute world point, so callers add the delta to the current
        // position.
        val step = CommandGo(dst)
        step.setStop(true)
        step.setWaitCycle(true)
        add(step)
    }

    /**
     * Picks the heading for the next step.
     */
    private fun chooseNextAngle(): Int {
        var angle = human.angle
        // Only while direction is 2 and worldX is positive, a 100-unit horizontal ray is cast
        // toward viewportBorder. Its hit parameter times 100 is mapped from 0..250 onto 1..0.01 as
        // the chance to turn around, so a closer border makes turning more likely. No hit means no
        // turnaround.
        val atTheBorder =
                grandpa.direction == 2 && human.worldX > 0f
                        && Line(Vec2(human.worldX, human.worldZ), Vec2(human.worldX + 100f, human.worldZ)).intersect(viewportBorder)
                        ?.let { GuideGate.map(it * 100f, 0f, 250f, 1f, 0.01f) }
                        ?.let { Random.nextFloat() < it } ?: false

        val diagonal = Random.nextFloat() < .5f
        // A turnaround adds 180; for example, 270 becomes 450 % 360 = 90.
        if (atTheBorder) {
            angle += 180
            return angle % 360
        }
        // Half the time the heading becomes diagonal: a diagonal heading is kept and a horizontal
        // one is turned by ±45, for example 180 to 135 or 225. A vertical heading fails the check.
        // Otherwise the heading is snapped to an axis.
        if (diagonal) {
            if (CompassHelper.isDiagonal(angle)) {
                return angle
            } else if (CompassHelper.isHorizontal(angle)) {
                return angle + (if (Random.nextBoolean()) 45 else -45)
            } else {
                throw IllegalStateException("Check failed.")
            }
        } else {
            return CompassHelper.snapToAxis(angle)
        }
    }

    /**
     * Clips a step against the viewport edge it is moving toward: side 1 for negative x, else side
     * 2. The edge line is moved 300 units inward.
     */
    private fun findSideImpact(vec2: Vec2): Impact? {

        val side = if (vec2.components[0] < 0f) 1 else 2
        val viewportLine = createViewportLine(side, 300f)
        val grandpaDelta = Line(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ() + vec2)
        // A step whose end stays on the inner side of the line is not clipped.
        if (!GeometryUtils.isLeftOfLine(viewportLine, grandpaDelta.end)) return null
        val intersect = grandpaDelta.intersect(viewportLine)
        if (intersect == null || intersect > 1f) return null
        // A hit within the step gives a soft impact that stops at the line, for example t = 0.4 on
        // a 200-unit step gives 80 units.
        if (intersect > 0f && intersect <= 1f) {
            return ViewportImpact(side, intersect, vec2 * intersect)
        } else {
            // A parameter of zero or less means grandpa is already past the inset line. Then a
            // 100-unit horizontal ray along his direction is measured against the uninset edge,
            // and the result is marked hard so it triggers the off-screen walk.
            val depthDelta = Vec2(DirectionUtil.getSignOf(grandpa.direction) * 100f, 0f)
            val line = Line(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ() + depthDelta)
            // The horizontal ray must cross the edge line, or checkNotNull throws.
            val viewportIntersect1 = checkNotNull(line.intersect(createViewportLine(side, 0f)))
            val impact = ViewportImpact(side, viewportIntersect1, depthDelta * viewportIntersect1)
            impact.isHard = true
            return impact
        }
    }

    /**
     * Clips a step against viewportBorder and the top and bottom Z lines. The step is first
     * lengthened by 50 so that a border just beyond its end is still caught.
     */
    private fun findBorderImpact(vec2: Vec2): Impact? {
        var minParam = 0f
        var minHard: Boolean
        var minVector: Vec2? = null
        val grandpaDelta = Line(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ() + vec2).copy()
        grandpaDelta.extendEnd(50f)
        val borderLine = viewportBorder
        // The top and bottom lines run in opposite directions, so the single left-of test points
        // to opposite sides for the two lines.
        val topBorderLine = Line(Vec2(0f, topY), Vec2(100f, topY))
        val bottomBorderLine = Line(Vec2(100f, bottomY), Vec2(0f, bottomY))
        val lines = arrayOf(borderLine, topBorderLine, bottomBorderLine)
        for (borderLine2 in lines) {
            if (!GeometryUtils.isLeftOfLine(borderLine2, grandpaDelta.end)) continue
            val t = grandpaDelta.intersect(borderLine2)
            if (t == null || t > 1f) continue
            // Grandpa already at or past a border returns a hard impact at once, without checking
            // the other lines.
            if (t <= 0f) {
                return BorderImpact(t, vec2 * t).also {
                    it.isHard = true
                }
            }
            // The hit is cut to the border, then pulled back 50 units. For example, a 200-unit
            // step becomes 250; a hit at t = 0.6 is at 150 and keeps 100, while t = 0.3 keeps only
            // 25.
            val limitedImpactLine = grandpaDelta.copy().also { it.scaleTo(t) }
            // limit grandpa delta
            limitedImpactLine.extendEnd(-50f)
            if (minVector == null || limitedImpactLine.vector.length() < minVector.length()) {
                minVector = limitedImpactLine.vector
                minParam = t
            }
        }
        if (minVector != null) {
            // A clipped step shorter than 50 units, as in the t = 0.3 case, is hard and triggers
            // the way-out search.
            minHard = minVector.length() < 50
            return BorderImpact(minParam, minVector).also { it.isHard = minHard }
        }
        return null
    }

    // Line along the viewport edge of the given side, moved inwards by inset
    private fun createViewportLine(side: Int, inset: Float): Line {
        val projector = landscapeView.getTransition()
        val y1 = projector.nearZ
        val y2 = 500f + y1
        var x1 = DirectionUtil.getSignOf(side) * 300f
        var x2 = projector.unprojectX(projector.projectX(x1, y1), y2)

        val areaX = arenaActor.getOffViewportWorldX(side, y1) - DirectionUtil.getSignOf(side) * inset
        val areaX2 = arenaActor.getOffViewportWorldX(side, y2) - DirectionUtil.getSignOf(side) * inset
        if (!(DirectionUtil.getSignOf(side) * (areaX - x1) < 0f)) {
            x1 = areaX
            x2 = areaX2
        }
        val line = Line(Vec2(x1, y1), Vec2(x2, y2))
        if (side == 2) line.reverse()
        return line
    }

    private fun pickKickAnimation(): String {
        val animationNames = arrayOf("mushrooms/kick_muhomor", "mushrooms/kick_poganka")
        return RandomUtil.pickRequired(animationNames)
    }


    /**
     * Read live on every access, unlike viewportBorder.
     */
    private val topY: Float get() = villageArena.imageScript.topZ.value
    private val bottomY: Float get() = villageArena.imageScript.bottomZ.value
    private val rightLimit: Float get() = maxDistance - 50f

    private val maxDistance: Float = 250f

    /**
     * Lazy, so the border line is built once on first use and keeps the topZ and bottomZ values
     * from that moment.
     */
    private val viewportBorder by lazy { createViewportRect() }

    private fun createViewportRect() = Line(Vec2(leftLimit, topY), Vec2(rightLimit, bottomY))

    // Result of checking a planned step against a border or the viewport edge
    private abstract class Impact(private val distance: Float, val delta: Vec2) {

        // True only for a positive line parameter; impacts found from behind a line are never
        // hits.
        val isHit get() = distance > 0f

        // Set by the finders; onThink runs act() only when this is true.
        var isHard = false

        override fun toString(): String {
            return "delta=$delta"
        }

        fun run() = act()

        abstract fun act()
    }

    /**
     * Reacts to a hard border impact by turning away with a short step.
     */
    private inner class BorderImpact(distance: Float, delta: Vec2) : Impact(distance, delta) {

        override fun act() {
            // Candidate turns relative to the current heading, ordered from smallest to largest.
            // The first element of each pair is carried along but does not affect the choice.
            val angles1 = arrayOf(4f to -45, 4f to 45, 3f to -90, 3f to 90, 2f to -135, 2f to 135, 1f to 180)
            val topHard = human.angle
            val v = grandpa.movement.canWalkVertically

            p("searching for way out...")
            val availableAngles = ArrayList<Pair<Float, Int>>()
            for (jn in angles1) {
                val relAngle = jn.second
                // Normalises the heading into 0..360, for example 300 + 90 + 360 = 750, and 750 %
                // 360 = 30.
                val angle = (topHard + relAngle + 360) % 360
                if (CompassHelper.isVertical(angle) && !v) {
                    p("vertical angle skipped, angle=$angle")
                    continue
                }
                val reactionDelta = human.deltaForAngle(angle, 50f)
                // Each candidate is probed with a 50-unit step; any impact, soft or hard, rules
                // the angle out.
                val impact = findBorderImpact(reactionDelta)
                impact?.let {
                    p("relAngle=${relAngle}, impact=$impact, reactionDelta=$reactionDelta")
                }
                if (impact == null) {
                    availableAngles.add(jn.first to angle)
                }
            }
            // With no free angle, the position and heading are reported and the action throws.
            if (availableAngles.isEmpty()) {
                ErrorReporter.apply {
                    put("pos", grandpa.getWorldPositionXZ().toString())
                    put("currentAngle", topHard)
                }
                throw IllegalStateException("Border hard impact. No way out found.")
            }
            // The first free angle, which is the smallest turn, is taken. Without vertical
            // walking, a diagonal pick that changes side is replaced by the first free axis angle
            // (a multiple of 180), which must lie on the pick's side.
            var pick = availableAngles.first()
            if (!v) {
                if (CompassHelper.isDiagonal(pick.second)
                    && CompassHelper.sideOf(topHard) != CompassHelper.sideOf(pick.second)
                ) {
                    val axisOption = availableAngles.firstOrNull { it.second % 180 == 0 }
                    if (axisOption != null) {
                        if (CompassHelper.sideOf(axisOption.second) != CompassHelper.sideOf(pick.second))
                            throw IllegalStateException("Check failed.")
                        pick = axisOption
                    }
                }
            }
            val bestAngle = pick.second
            val bestReaction = human.deltaForAngle(bestAngle, 50f)
            p("after hard impact, delta=$bestReaction, bestAngle=$bestAngle")
            addStepGo(grandpa.getWorldPositionXZ() + bestReaction)
        }

        override fun toString(): String {
            return "Border, ${super.toString()}"
        }
    }

    /**
     * Walks grandpa off the given side, then respawns him or ends the script.
     */
    private inner class ViewportImpact(private val side: Int, distance: Float, delta: Vec2) : Impact(distance, delta) {
        override fun act() {
            addStepGo(grandpa.getWorldPositionXZ() + delta)
            addDelay(500L)
            // The callback runs only after the walk and the 500 ms delay, so the respawn happens
            // off screen.
            addCallback {
                p("Off Viewport spawn, impact.side=${DirectionUtil.getDirectionName(side)}, " +
                        " pos=${grandpa.getWorldPositionXZ()}")
                // After three minutes, an exit while direction is 1 moves grandpa to the top Z
                // line and queues addStartActors instead of walking back in.
                if (grandpa.direction == 1 && elapsedSeconds * 1000 > offViewportTimeoutMs) {
                    grandpa.worldZ = villageArena.imageScript.topZ.value
                    grandpa.worldX = getSpawnX()
                    checkTooFarOut()
                    addStartActors()
                    return@addCallback
                }
                // Otherwise he faces the mirrored direction at the edge X and stands at 0 or 180
                // degrees. He then walks 200 units along X in the sign of his new direction.
                grandpa.direction = DirectionUtil.mirrorDirection(side)
                grandpa.worldX = getSpawnX()
                p("new offViewportWorldX=${grandpa.worldX}, direction=${grandpa.direction}, " +
                        "viewportSideWorldX.left=${grandpa.getViewportSideWorldX(1)}")
                checkTooFarOut()
                grandpa.setStand(if (grandpa.direction == 2) 0 else 180)
                add(CommandGo(Vec2(grandpa.worldX + DirectionUtil.getSignOf(grandpa.direction) * 200f, grandpa.worldZ)))
            }
        }

        override fun toString(): String {
            return "View, ${super.toString()}, side=${DirectionUtil.getDirectionName(side)}"
        }

        /**
         * Returns whichever of ±300 and the actor's off-viewport X lies farther out on that side.
         * For side sign -1 and an extreme X of -250, -1 * (-250 + 300) = -50 < 0, so the result is
         * -300.
         */
        fun getSpawnX(): Float {
            val borderX = DirectionUtil.getSignOf(side) * 300f
            val extremeX = grandpa.getOffViewportWorldX(side)
            return if (DirectionUtil.getSignOf(side) * (extremeX - borderX) < 0f) {
                borderX
            } else {
                extremeX
            }
        }
    }

    /**
     * Pauses the landscape in debug mode, otherwise reports and resets grandpa's position, when he is way too far.
     */
    private fun checkTooFarOut(point: Vec2? = null) {
        // Checks the current position when no point is given. Only the upper bounds are tested: X
        // above 500 or Z above limitZ.
        val p = point ?: grandpa.getWorldPositionXZ()
        val maxX = 500f
        val maxZ = villageArena.imageScript.limitZ.value
        if (p.components[0] > maxX || p.components[1] > maxZ) {
            // With rd set, the landscape is paused and the position is left unchanged.
            if (MpLogger.rd) {
                (landscapeView.parent as LandscapeNest).isPlay = false
            } else {
                val er = ErrorReporter
                er.put("x", p.components[0])
                er.put("z", p.components[1])
                val exc = IllegalStateException(
                    "DEFERRED 500 ms. " +
                            "Grandpa gone way too far"
                )
                // In debug builds, the exception is rethrown on the stage thread 500 ms later,
                // after the report and the reset below have run.
                if (BuildConfig.DEBUG) landscapeView.landscape.stage?.threadController?.postDelayed({
                    throw exc
                }, 500L)
                // Puts grandpa back at X 0 and the reset Z line before reporting.
                grandpa.worldX = 0f
                grandpa.worldZ = villageArena.imageScript.resetZ.value
                er.reportException(exc)
            }
        }
    }

    private val leftLimit: Float get() = fullTurnDegrees - 50f

    private val fullTurnDegrees = 360f

    companion object {

        private val mushroomNames = NameGenerator.names("mushroom_", 16, 0)
        /**
         * Drops the first generated name, so the non-default picks in lookForMushroom never draw
         * it.
         */
        private val mushroomNamesTail = mushroomNames.copyOfRange(1, mushroomNames.size)
        private val defaultMushroom = "mushroom_0"

        /**
         * Names in this list use the pluck or throw_away branch instead of the common pluck
         * animations.
         */
        private val rareMushrooms = arrayOf("mushroom_1", "mushroom_2", "mushroom_4", "mushroom_6",
                "mushroom_7", "mushroom_8", "mushroom_12", "mushroom_13", "mushroom_14")

    }

}
