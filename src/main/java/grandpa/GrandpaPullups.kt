/*
 * Drives grandpa's pull-ups on the orchard tree branch. Each PullUpAnimAction plays its animation
 * on grandpa and also sets the same animation name on the tree's spine object, so the branch moves
 * with him. onThink queues the whole routine at once, in this order: failed starts, attach to the
 * branch slot, start, a random run of repetitions, fail, end, detach, and then startActivity.
 * onLeave detaches grandpa only if he is still attached, which covers leaving before the queued
 * detach runs.
 */
package grandpa

import app.arena.ArenaTarget
import app.physics2.PlayAnimationCommand
import app.random.RandomUtil
import rs.core.MpLogger
import script2.Script
import village.trees.TreeActor

class GrandpaPullups : GrandpaBase("grandpa_pullups") {

    init {
        preview = "activity_pullups"
    }

    private val skeleton: ArenaTarget by lazy { PullUpsScript() }

    /**
     * Always yields the lazily built PullUpsScript; assigned values are ignored.
     */
    override var goTarget: ArenaTarget?
        get() = skeleton
        set(value) {}

    private val tree: TreeActor
        get() = villageArena.orchard.tree

    override fun onThink() {
        // Weighted pick of 0 to 3 extra failed attempts.
        val faultCount = RandomUtil.selectRequiredPair(
            0.5f to 0,
            0.2f to 1,
            0.1f to 2,
            0.05f to 3
        )
        if (!MpLogger.rd) {
            // The range is inclusive, so faultCount 0 still queues one failed start and 3 queues
            // four. No failed starts are queued while MpLogger.rd is set.
            for (i in 0..faultCount) {
                addAction(PullUpAnimAction("pull_up/start_fail"))
            }
        }
        addCallback {
            // The attach happens inside the tree's async load callback, so grandpa joins the
            // branch slot only once the tree is loaded.
            tree.loadAsync {
                tree.attachActorToSlot(grandpa, "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
            }
        }
        addAction(PullUpAnimAction("pull_up/start"))
        val n = RandomUtil.randomLong(2L, 20L)
        // Inclusive range: n gives n+1 default repetitions; for example, n = 2 plays three.
        for (i in 0L..n) {
            addAction(PullUpAnimAction("pull_up/default"))
        }
        addAction(PullUpAnimAction("pull_up/fail"))
        addAction(PullUpAnimAction("pull_up/end"))
        addCallback {
            tree.detachActor(grandpa)
        }
        startActivity()
    }

    override fun onLeave() {
        if (tree.hasAttachedActor(grandpa)) {
            tree.detachActor(grandpa)
        }
    }

    inner class PullUpAnimAction(private val animationName: String) :
        PlayAnimationCommand(animationName) {

        override fun onStart() {
            super.onStart()
            tree.spineObject.setAnimation(animationName)
        }
    }

    companion object {
    }

    private inner class PullUpsScript : ArenaTarget() {
        init {
            setNodeId(8)
            zOffset = -1f
            direction = 1
            snapped = true
        }

        /**
         * Returns the enclosing pull-ups script itself, not a new instance.
         */
        override fun createDefault(): Script = this@GrandpaPullups
    }
}
