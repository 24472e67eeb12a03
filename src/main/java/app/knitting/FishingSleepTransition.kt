package app.knitting

import actor.actions.CommandGo
import actor.actions.ExtractAiCommand
import actor.actions.SetModeCommand
import animal.CatPose
import app.arena.ActorPairController
import app.arena.ScriptArenaActor as ArenaScript
import app.cat.CatActor
import app.cat.CatBaseActivity
import app.cat.CatFishingScript
import app.cat.CatPoseController
import app.cat.TargetCatTree
import app.geometry.Vec2
import app.physics2.BarrierCommand
import app.util.DirectionUtil
import grandpa.GrandpaBase
import script2.Script
import village.VillageActor

/**
 * Grandpa wakes up from his fishing sleep and catches the cat.
 *
 * The cat turns around, runs away, walks back to its target
 * and sits down again.
 */
class FishingSleepTransition(
    a: ArenaScript,
    b: ArenaScript
) : ActorPairController(a, b, ActorPairController.StartMode.BOTH) {

    override fun onThinkingA(s: ArenaScript) {
        require(s is CatFishingScript)
        val catActor = s as CatFishingScript
        val cat = catActor.arenaActor as CatActor

        // cat is busted
        catActor.addAction(BarrierCommand())
        catActor.addPlay("grandpa/fisher/fishing_busted")

        // turn around and stand up
        catActor.addCallback { standUpCat(catActor, cat, it) }

        // run away from grandpa
        catActor.addAction(SetModeCommand("run"))
        // The cat flees the way it faces once turned around, 200 units from its current x at the
        // same Z.
        val awayTarget = Vec2(catActor.arenaActor.worldX - DirectionUtil.getSignOf(cat.direction) * 200f, catActor.arenaActor.worldZ)
        val fleeCmd = CommandGo(awayTarget)
        fleeCmd.setWaitCycle(true)
        catActor.addAction(fleeCmd)

        // walk back to cat tree
        catActor.addAction(SetModeCommand("walk"))
        // This cast throws ClassCastException unless the fishing script is also a CatBaseActivity.
        val finder = TargetCatTree(catActor as CatBaseActivity)
        val treeTarget = finder.getResolvedPoint(cat)
        val walkBack = CommandGo(treeTarget)
        walkBack.setExact(true)
        catActor.addAction(walkBack)

        // resume sitting
        catActor.addAction(CatPoseController(CatPose.SIT))
        catActor.addAction(ExtractAiCommand())
    }

    override fun onThinkingB(s: ArenaScript) {
        check(s is GrandpaBase)
        val gb = s as GrandpaBase

        // check if winter variant
        val isWinter = gb.arenaActor.getContext().season.id == "winter"

        gb.processor.clear()
        gb.addAction(BarrierCommand())

        // play sleep finish animation
        val startAnim = if (isWinter)
            "fishing/winter/sleep/finish" else "fishing/summer/sleep/finish"
        gb.addPlay(startAnim)

        // play busted animation
        val finishAnim = if (isWinter)
            "fishing/winter/sleep/fishing_cat_busted" else "fishing/summer/sleep/fishing_cat_busted"
        gb.addPlay(finishAnim)
        // After the busted animation, grandpa returns to the fishing_sleep animation with a random
        // head variation.
        s.addCallback { startSleepMusic(s, it) }
        gb.processor.add(ExtractAiCommand())
    }

    private fun standUpCat(o: ArenaScript, cat: CatActor, done: Script) {
        o.arenaActor.direction = DirectionUtil.mirrorDirection(o.arenaActor.direction)
        cat.pose = CatPose.STAND
    }

    private fun startSleepMusic(o: ArenaScript, done: Script) {
        o.arenaActor.spineObject.state.setAnimation(0, "fishing_sleep", true)
        val gb2 = o as GrandpaBase
        (gb2.arenaActor as VillageActor).setHeadVariation(VillageActor.HeadVariation.RANDOM)
    }
}
