/*
 * Drives an animal to an ArenaTarget through queued commands and callbacks, then hands off to the
 * target's own script. onEnter releases the target and either applies it at once or queues an
 * optional cross-level run (turnAndRun, relocateAnimal) followed by executeStep, which queues the
 * pose, alignment and CommandGo steps. On think, chooseExitDirection picks an exit node, changes
 * level or turns, and runs the target's provided script before starting the next activity.
 */
package animal

import actor.actions.ChangeGait
import actor.actions.CommandGo
import actor.actions.IdleCommand
import actor.actions.SetModeCommand
import app.animation.SpineActor.InertiaMode
import app.arena.ArenaLayout.BaseId
import app.arena.ArenaTarget
import app.arena.InputResult
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import report.ErrorReporter
import app.random.RandomUtil
import app.scene.walk.VillageLevel
import app.util.DirectionUtil
import app.village.DebugDestinationActor
import kotlin.math.abs
import rs.core.MpLogger
import rs.core.formatStackTrace
import rs.lib.mp.gl.actor.PhysicsActor
import script2.Script
import village.sprite.DstSearchMode

/**
 * Animal walk script to target.
 */
class GoTargetScript(private val target: ArenaTarget) : AnimalWalkScript("goTargetAnimal") {
    /**
     * When non-null, executeStep copies it into the animal's base animation; onDeactivate always
     * resets it to "walk".
     */
    var animation: String? = null

    /**
     * When true, onEnter applies the target at once and skips the walk; the wait cycle in
     * executeStep reads the target's own stayPut instead.
     */
    var stayPut: Boolean = false

    // the cat's fight sets it so
    @JvmName("assignStayPut")
    fun setStayPut(value: Boolean) {
        stayPut = value
    }

    /**
     * Read once at construction; gates adding the debug destination marker in executeStep.
     */
    private var debugRender: Boolean = MpLogger.rd
    /**
     * Never reassigned, so CommandGo always gets end-at-target true in executeStep.
     */
    private var reverseAllowed = true

    /**
     * The target's z is checked at construction, before any actor is attached; setActor adds a
     * range check once the actor is known.
     */
    init {
        needsSetup = false
        target.checkZResolvable()
    }

    private fun createPlatformActor() = DebugDestinationActor(arenaActor.getLandscape())

    /**
     * Built on first access; onDeactivate reads its parent, so the marker exists there even if
     * debug rendering never attached it.
     */
    private val platformActorLazy = lazy { createPlatformActor() }
    private val platformActor: DebugDestinationActor
        get() = platformActorLazy.value

    override fun resolveActivity(activityId: String) = InputResult.PASS

    /**
     * Walks the animal to the target position.
     */
    private fun executeStep(script: GoTargetScript, it: Script) {
        // Runs as a queued callback after any cross-level run, so it rechecks stopping and
        // finishes instead of queuing more steps.
        val s = script
        if (s.stopping) {
            s.finish()
            return
        }
        s.scriptCommands.inertiaMode = InertiaMode.NO_INERTIA
        s.animation?.let { s.animal.baseAnimation = it }
        if (s.target.getLevelId() != BaseId.DEFAULT.undefined) {
            s.animal.setLevelId(s.target.getLevelId())
        }
        // Restores visibility, which relocateAnimal turns off while moving the animal to the
        // target level.
        s.animal.isVisible = true

        s.addCommand(s.animal.poseActivity(CatPose.STAND))
        // Targets that ignore z get a plain CommandGo and the activity starts here, skipping
        // alignment and the idle step.
        if (s.target.ignoreZ) {
            val c = CommandGo()
            c.setEndAtTarget(true)
            s.addCommand(c)
            s.startActivity()
            return
        }
        val p = s.target.resolvePosition(s.animal)
        // The pair's first value becomes the horizontal coordinate; the second, truncated to Int,
        // is the turn direction for alignToTarget and CommandGo.
        val x = p.second.toInt()
        val y = p.first.toFloat()
        val z = s.target.resolveZ(s.animal)
        s.alignToTarget(y, z, x)
        val c = CommandGo(Vec2(y, z))
        c.setStop(s.target.isActive)
        c.setArrivalMode(s.target.drawOrder)
        c.setWaitCycle(s.target.stayPut)
        c.setExact(s.target.snapped)
        c.setTurnDirection(x)
        c.setEndAtTarget(s.reverseAllowed)
        s.addCommand(c)
        s.addCommand(IdleCommand(0))
        // The marker appears only in debug mode with a z or a defined level; a NaN z falls back to
        // that level's baseY, and the marker sits one unit lower.
        if (s.debugRender && (!z.isNaN() || s.target.getLevelId() != BaseId.DEFAULT.undefined)) {
            s.physicsActor.requireParent().addChild(s.platformActor)
            val zz = if (z.isNaN()) s.villageLevelMap.getLevel(s.target.getLevelId()).baseY else z
            s.platformActor.setWorldPositionXZ(Vec2(y, zz - 1))
        }
    }

    override fun onThink() {
        chooseExitDirection()
    }

    /**
     * Picks a random exit direction matching the current direction,
     * then runs the target's own script or changes level.
     */
    private fun chooseExitDirection() {
        val t = target
        // Only nodes matching direction2 are candidates; with none, the pick and exitDirection are
        // null.
        val list = ArrayList<ArenaTarget.ArenaTargetNode>()
        for (on in t.nodes) {
            if (on.matches(direction2)) {
                list.add(on)
            }
        }
        val e: ArenaTarget.ArenaTargetNode? = RandomUtil.pickOrNull(list.toTypedArray<ArenaTarget.ArenaTargetNode>())
        val exitDirection = e?.nodeId
        // Node id 3 on the backyard level and node id 4 on the above-road level (below) throw,
        // recording every target node joined with leading commas.
        if (exitDirection != null && exitDirection == 3 && animal.villageLevel.levelId === VillageLevel.VillageLevelId.BACKYARD) {
            var s = ""
            ErrorReporter.putString("animal.name", animal.name)
            ErrorReporter.putString("target.level", t.getLevelId().getName())
            ErrorReporter.putString("target", t.toString())
            ErrorReporter.putString("direction", DirectionUtil.getDirectionName(direction2))
            for (n in t.nodes) {
                s = s + ", " + n
            }
            ErrorReporter.putString("outDirections", s)
            throw IllegalStateException("up from backyard")
        }
        if (exitDirection != null && exitDirection == 4 && animal.villageLevel.levelId === VillageLevel.VillageLevelId.ABOVE_ROAD) {
            var s = ""
            ErrorReporter.putString("animal.name", animal.name)
            ErrorReporter.putString("target.level", t.getLevelId().getName())
            ErrorReporter.putString("target", t.toString())
            ErrorReporter.putString("direction", DirectionUtil.getDirectionName(direction2))
            for (n in t.nodes) {
                s = s + ", " + n
            }
            ErrorReporter.putString("outDirections", s)
            throw IllegalStateException("down from above_road")
        }
        // A disallowed target skips its provided script; with no exit node the method returns
        // without starting any activity.
        if (!t.checkAllowed()) {
            if (exitDirection != null) {
                changeLevel(exitDirection)
                startActivity()
            }
            return
        }
        // A target with a defined level must be on the animal's current level by now; a mismatch
        // is a hard error.
        if (t.getLevelId() != BaseId.DEFAULT.undefined) {
            val a = arenaActor as? Animal
            if (a != null && t.getLevelId() !== a.villageLevel.levelId) {
                val levelId = t.getLevelId()
                val levelId2 = a.villageLevel.levelId
                val targetClass = t::class
                error("target.levelId=$levelId mismatch to s.level.id=$levelId2, target=$targetClass")
            }
        }
        // Without a provided script the exit applies immediately; otherwise the same exit and
        // start run from the sub-script's completion handler, after the target's behaviour.
        val n = t.getProvided()
        if (n == null) {
            exitDirection?.let{changeLevel(it)}
            startActivity()
            return
        }
        if (n is ScriptArenaActor) {
            n.flags = flags
        }
        n.setCompletionHandler {
            exitDirection?.let{changeLevel(it)}
            startActivity()
        }
        runSubScript(n)
    }

    /**
     * target.enter runs only when cancelled, balancing the target.exit in onEnter.
     */
    override fun onDeactivate() {
        if (isCancelled) {
            target.enter()
        }
        animal.baseAnimation = "walk"
        val parent = platformActor.parent
        parent?.removeChild(platformActor)
    }

    /**
     * The target is exited before anything is queued, and a cross-level run is queued ahead of the
     * executeStep callback, so the animal leaves, reappears on the target level, then walks.
     */
    override fun onEnter() {
        if (!arenaActor.isHidden) {
            arenaActor.activate()
        }
        if (!arenaActor.isVisible) {
            arenaActor.isVisible = true
        }
        target.exit()
        // Flag 1 or stayPut skips all movement: the target is applied to the actor and the exit
        // chosen right away.
        if (hasFlag(1) || stayPut) {
            target.applyTo(arenaActor)
            chooseExitDirection()
            return
        }
        if (target.getLevelId() != BaseId.DEFAULT.undefined && target.getLevelId() != animal.levelIdValue) {
            turnAndRun()
        }
        addCallback { executeStep(this, it) }
    }

    fun alignToTarget(targetX: Float, targetY: Float, turnDirection: Int) {
        // d is zero when the actor already stands at targetX, and then no turn is added.
        val d = DirectionUtil.signOf(targetX - physicsActor.worldX)
        if (physicsActor.direction != d && d != 0) {
            addCommand(TurnActivity(d))
        }
        // When the required final facing differs from d, a leg to 50 units past targetX on d's
        // side runs first; for a target 300 units ahead it ends at 350, then the main CommandGo
        // returns facing turnDirection.
        if (turnDirection != 0 && d != turnDirection) {
            val g = CommandGo(Vec2(targetX + 50.0f * DirectionUtil.getSignOf(d), targetY))
            g.setArrivalMode(DstSearchMode.AFTER_DST)
            g.setStop(false)
            g.setWaitCycle(true)
            g.setExact(false)
            g.setTurnDirection(turnDirection)
            addCommand(g)
        }
    }

    private fun turnAndRun() {
        val a = animal
        addCommand (a.poseActivity(CatPose.STAND))
        // The animal faces whichever off-viewport edge is nearer by over 100 units: at x 0 with
        // the mirrored edge at -300 and the facing edge at 500, 300 + 100 < 500, so it turns. A
        // non-zero target direction overrides this with its mirror.
        var d = a.direction
        val mirrorX = a.getOffViewportWorldX(DirectionUtil.mirrorDirection(d))
        val directionX = a.getOffViewportWorldX(d)
        val wx = a.worldX
        if (abs(wx - mirrorX) + 100 < abs(wx - directionX)) {
            d = DirectionUtil.mirrorDirection(d)
        }
        if (target.getDirection() != 0) {
            d = DirectionUtil.mirrorDirection(target.getDirection())
        }
        if (d != a.direction) {
            addCommand(TurnActivity(d))
        }
        addCommand(ChangeGait("run"))
        addCommand(SetModeCommand("run"))
        val c = CommandGo()
        c.setEndAtTarget(true)
        addCommand(c)
        val dd = d
        // The callback hides and relocates the animal after the run; the travel-time delay follows
        // and is skipped when the estimate is 0.
        addCallback { relocateAnimal(this, dd, it) }
        val od = a.estimateTravelTime(target.getLevelId())
        if (od != 0L) {
            addDelay(od)
        }
    }

    private fun relocateAnimal(script: GoTargetScript, d: Int, it: Script) {
        // Switches level while invisible, faces the mirror of d and places the animal at the
        // off-viewport x opposite that facing, ready for executeStep to reveal it.
        val s = script
        if (s.stopping) {
            s.finish()
            return
        }
        s.animal.isVisible = false
        s.animal.setLevelId(s.target.getLevelId())
        s.animal.direction = DirectionUtil.mirrorDirection(d)
        s.animal.let{
            it.worldX = it.getOffViewportWorldX(DirectionUtil.mirrorDirection(it.direction))
        }
    }

    private fun changeLevel(i: Int) {
        // Vertical ids on an Animal run a TransitionScript after the same guards as
        // chooseExitDirection; any other id only queues a turn when it differs from direction2.
        check(animal.villageLevel.levelId !== BaseId.DEFAULT.undefined)
        val a = arenaActor as? Animal
        if (a != null && DirectionUtil.isVertical(i)) {
            if (i == 3 && a.villageLevel.levelId === VillageLevel.VillageLevelId.BACKYARD) {
                ErrorReporter.putString("animal.name", a.name)
                ErrorReporter.putString("target", target.toString())
                throw IllegalStateException("up from backyard")
            }
            if (i == 4 && a.villageLevel.levelId === VillageLevel.VillageLevelId.ABOVE_ROAD) {
                ErrorReporter.putString("animal.name", a.name)
                throw IllegalStateException("down from above_road")
            }
            runSubScript(TransitionScript(i))
            return
        }
        if (i != direction2) {
            addCommand(TurnActivity(i))
        }
    }

    val physicsActor: PhysicsActor
        get() = getActor()
    override fun setActor(value: PhysicsActor) {
            super.setActor(value)
            val t = target
            val resolvedZ = t.resolveZ(arenaActor)
            // A resolved target z above 2000 for the new actor aborts with diagnostics, adding the
            // creation stack when creationTrace is set.
            if (resolvedZ > 2000) {
                ErrorReporter.putString("target", t.toString())
                ErrorReporter.putFloat("resolvedZ", resolvedZ)
                ErrorReporter.putString("actor.name", physicsActor.name)
                creationTrace?.let{trace -> ErrorReporter.putString("construction stack", formatStackTrace(trace))}
                throw IllegalStateException("Unexpectedly large z")
            }
        }
}
