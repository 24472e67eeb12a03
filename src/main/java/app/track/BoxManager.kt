/*
 * Batches validation of UiBox trees into one deferred pass. scheduleBox runs only on the stage's
 * thread: it adds a box to a pending set and invalidates a single DeferredAction. When that action
 * runs validateAllBoxes, the pass takes the set and climbs from each pending box to its topmost
 * UiBox ancestor. It then validates that whole subtree depth first, removing every visited box
 * from the set so none is validated twice. cancelPending drops the action but keeps the set.
 */
package app.track

import report.ErrorReporter
import app.util.AdsState
import app.util.Clock
import rs.core.log
import rs.core.severe
import rs.core.thread.DeferredAction
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage

open class BoxManager(private val stage: Stage) {
    /**
     * Null between passes. validateAllBoxes detaches it before draining, so boxes scheduled during
     * a pass go into a fresh set for the next run.
     */
    private var pendingBoxes: HashSet<UiBox>? = null
    private var validationTask: DeferredAction? = null


    /**
     * Walks up while parents are UiBox and returns the highest one reached. For a plain container
     * holding UiBox A, holding UiBox B, holding e, the result is A.
     */
    private fun findRootBox(e: UiBox): UiBox {
        var p: DisplayObjectContainer = e
        var result = e
        while (p != null) {
            p = p.parent ?: break
            if (!(p is UiBox)) break
            result = p
        }
        return result
    }

    private fun validateAllBoxes() {
        if (!stage.threadController.isCurrentThread()) {
            throw RuntimeException("Bad thread")
        }
        val pendingBoxes = pendingBoxes ?: return
        this.pendingBoxes = null
        val pendingCount = pendingBoxes.size
        // Caps the drain at 200 passes: it logs severe halfway and at zero reports and stops. With
        // 5 pending boxes, the too-many-iterations report fires from the 36th pass on.
        var limitLoop = 200

        while (true) {
            if (pendingBoxes.isEmpty()) return
            val e = pendingBoxes.iterator().next()
            pendingBoxes.remove(e)
            val root = findRootBox(e)
            validateBox(pendingBoxes, root)

            limitLoop--
            val iterations = 200 - limitLoop
            if (iterations > pendingCount + 30) {
                ErrorReporter.report(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=" + iterations + ", startCount=" + pendingCount))
            }
            if (limitLoop == 100) {
                severe("looping")
            }
            if (limitLoop == 0) {
                ErrorReporter.report(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated"))
                break
            }
        }
    }

    /**
     * Removes the box first so the outer loop won't pick it again. Disposed, inactive or off-stage
     * boxes are not validated and their children are not visited, so a pending box under an
     * inactive root leaves the set unvalidated.
     */
    private fun validateBox(pendingBoxes: HashSet<UiBox>, e: UiBox) {
        pendingBoxes.remove(e)
        var t = Clock.now()
        if (e.isDisposed) return
        if (e.isActive() && e.isOnStage()) {
            e.validateIfOnStage()
            if (AdsState.interstitialReady) {
                t = Clock.now() - t
                if (t > 0) {
                    log("box.validate(), name=$e $t")
                }
            }
            val n = e.children.size
            for (i in 0 until n) {
                val child = e.getChildAt(i) as? UiBox ?: continue
                validateBox(pendingBoxes, child)
            }
        }
    }

    fun cancelPending() {
        val task = validationTask ?: return
        task.cancel()
        validationTask = null
    }

    fun scheduleBox(e: UiBox) {
        if (!stage.threadController.isCurrentThread()) {
            log("before the crash")
            val tagView = ErrorReporter
            val ro = stage.renderer
            tagView.put("stage.renderer.name", ro.name)
            tagView.put("currentThreadController", "${Clock.threadController()}")
            tagView.put("mainThreadController", Clock.mainThread().toString())
            throw IllegalStateException("Thread mismatch")
        }

        var task = validationTask
        if (task == null) {
            task = DeferredAction(::validateAllBoxes, "RsBoxManager.validateAllBoxes()")
            validationTask = task
        }
        var pendingBoxes = this.pendingBoxes
        if (pendingBoxes == null) {
            pendingBoxes = HashSet()
            this.pendingBoxes = pendingBoxes
        }
        pendingBoxes.add(e)
        task.invalidate()
    }

}
