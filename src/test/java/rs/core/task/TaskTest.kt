/*
 * Covers the task lifecycle. ManualTask finishes once, dispose runs once, and cancel is checked
 * before and during a run. LoadTask children are checked for optional failures, SUCCESSIVE
 * ordering, late additions and error retry, along with TaskQueue, ReloadTask on a worker thread,
 * TaskWrapper, TimeoutTask and DelayTask. Most tests finish ManualTask children by hand with done
 * or errorFinish and then run the main looper, since a composite's reaction to a child's finish is
 * expected to arrive through it.
 */
package rs.core.task

import android.os.Looper
import app.util.AdsState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.RsError
import rs.core.thread.LooperThreadController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun manualTaskFinishesOnce() {
        val task = ManualTask()
        var finishes = 0
        task.onFinishSignal.add { finishes++ }
        task.start()
        task.done()
        // A second done after finishing is ignored, and the finish signal does not fire again.
        task.done()
        assertEquals(1, finishes)
        assertTrue(task.isSuccess())
    }

    @Test
    fun secondDisposeDoesNotDisposeAgain() {
        var disposals = 0
        val task = object : Task2() {
            override fun doStart() {}
            override fun doDispose() {
                disposals++
            }
        }
        // as in a release build (a beta build throws at the second dispose)
        val bannerShown = AdsState.bannerShown
        // bannerShown is process-wide, so it is saved here and restored in finally to leave other
        // tests unaffected.
        AdsState.bannerShown = false
        try {
            task.dispose()
            task.dispose()
        } finally {
            AdsState.bannerShown = bannerShown
        }
        assertEquals(1, disposals)
    }

    @Test
    fun cancelBeforeStartIsClearedByStartAndCancelWhileRunningFinishes() {
        val task = ManualTask()
        // Cancelling before start marks the task cancelled but does not finish it; start then
        // clears the flag.
        task.cancel()
        assertTrue(task.isCancelled)
        assertFalse(task.isFinished)
        task.start()
        assertFalse(task.isCancelled)

        var finished: TaskResult? = null
        task.onFinishSignal.add { finished = it }
        // Cancelling a running task finishes it without success, and the finish result names the
        // task.
        task.cancel()
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess())
        assertSame(task, finished!!.task)
    }

    @Test
    fun childErrorFailsTheCompositeUnlessTheChildMayFail() {
        val composite = LoadTask()
        val optional = ManualTask()
        val required = ManualTask()
        // true marks this child as one whose error does not fail the composite.
        composite.add(optional, true)
        composite.add(required)
        composite.start()
        assertTrue(optional.isRunning && required.isRunning)

        optional.errorFinish(RsError("optional"))
        idle()
        // The optional failure leaves the composite running and waiting on the required child.
        assertTrue(composite.isRunning)

        required.errorFinish(RsError("required"))
        idle()
        assertTrue(composite.isFinished)
        // The composite takes on the error of the child that failed it.
        assertEquals("required", composite.error!!.id)
    }

    @Test
    fun successiveChildWaitsForEarlierChildrenAndHoldsBackLaterOnes() {
        val composite = LoadTask()
        val first = ManualTask()
        val second = ManualTask()
        val third = ManualTask()
        composite.add(first)
        // SUCCESSIVE holds this child until all earlier children finish and holds later ones until
        // it finishes, so first runs alone, then second, then third.
        composite.add(second, false, Task2.SUCCESSIVE)
        composite.add(third)
        composite.start()
        assertTrue(first.isRunning)
        assertFalse(second.isStarted || third.isStarted)

        first.done()
        idle()
        assertTrue(second.isRunning)
        assertFalse(third.isStarted)

        second.done()
        idle()
        assertTrue(third.isRunning)
        assertFalse(composite.isFinished)

        third.done()
        idle()
        assertTrue(composite.isSuccess())
    }

    @Test
    fun childAddedWhileRunningStartsAtOnceAndOneAddedAsAChildEndsIsAwaited() {
        val composite = LoadTask()
        val quick = LoadTask() // an empty load ends as it starts
        val next = ManualTask()
        quick.onFinishSignal.add { composite.add(next) }
        composite.add(quick)
        composite.start()
        // A child added from another child's finish signal is started and awaited, so the
        // composite does not end while next runs.
        assertTrue(next.isRunning)
        assertFalse(composite.isFinished)

        val host = ManualTask()
        composite.add(host)
        // A child added to a composite that is already running starts at once.
        assertTrue(host.isRunning)
        host.done()
        next.done()
        idle()
        assertTrue(host.isSuccess() && composite.isSuccess())
    }

    @Test
    fun taskQueueRunsOneChildAtATimeAndWaitsWhenEmpty() {
        // The queue starts its next child only after the previous one finishes.
        val queue = TaskQueue()
        val first = ManualTask()
        val second = ManualTask()
        queue.add(first)
        queue.add(second)
        queue.start()
        assertTrue(first.isRunning)
        assertFalse(second.isStarted)
        first.done()
        idle()
        assertTrue(second.isRunning)
        second.done()
        idle()
        assertTrue(queue.isSuccess())

        val empty = TaskQueue()
        empty.start()
        idle()
        // A started empty queue keeps running until done is called.
        assertTrue(empty.isRunning)
        empty.done()
        assertTrue(empty.isSuccess())
    }

    @Test
    fun childErrorGoesUpToTheCompositeListenerWhoseRetryReachesTheChild() {
        val composite = LoadTask()
        val child = ManualTask()
        // With this flag the child stays unfinished after its error, so a retry can restart it.
        child.userCanRetryAfterError = true
        composite.add(child)
        var errorEvent: TaskResult? = null
        composite.onErrorSignal.add { errorEvent = it }
        composite.start()

        child.errorFinish(RsError("noConnection"))
        idle()
        // The error event comes from the composite and carries the composite as its task, while
        // the child stays unfinished.
        assertSame(composite, errorEvent!!.task)
        assertEquals("noConnection", composite.error!!.id)
        assertFalse(child.isFinished)

        // The handle from the composite's event restarts the failed child at once.
        errorEvent!!.getHandle()!!.retry(true, true)
        assertTrue(child.isRunning)
        child.done()
        idle()
        assertTrue(composite.isSuccess())
    }

    @Test
    fun reloadTaskRunsOnItsWorkerAndFinishesOnItsOwnThread() {
        // A dedicated looper thread, disposed after the wait so that it does not linger.
        val worker = LooperThreadController.startWorker("test worker")
        var runThread: Thread? = null
        val task = object : ReloadTask(worker) {
            override fun doRun() {
                runThread = Thread.currentThread()
            }
        }
        var finishThread: Thread? = null
        task.onFinishSignal.add { finishThread = Thread.currentThread() }
        task.start()
        // Waits up to five seconds, running the main looper, where the finish is expected to be
        // delivered.
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            idle()
        }
        worker.dispose()
        // doRun ran on the worker, while the finish signal fired on the main thread.
        assertSame(worker.thread, runThread)
        assertSame(Looper.getMainLooper().thread, finishThread)
        assertTrue(task.isSuccess())
    }

    @Test
    fun wrapperFinishesAsItsTargetDoes() {
        val target = ManualTask()
        // The wrapper mirrors its target: the target's error finishes the wrapper with the same
        // error, without idling the looper.
        val wrapper = TaskWrapper(target)
        wrapper.start()
        assertTrue(target.isRunning)
        target.errorFinish(RsError("target"))
        assertEquals("target", wrapper.error!!.id)
        assertTrue(wrapper.isFinished)
    }

    @Test
    fun timeoutTaskStopsWaitingAndDelayTaskStartsItsTargetLate() {
        val slow = ManualTask()
        val timeout = TimeoutTask(500, slow)
        timeout.start()
        // At 499 ms the timeout has not fired. One more millisecond reaches 500, and the timeout
        // finishes successfully while the slow task keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertFalse(timeout.isFinished)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(timeout.isSuccess())
        assertTrue(slow.isRunning)

        val target = ManualTask()
        val delay = DelayTask(1000, target)
        delay.start()
        // The same boundary check at 1000 ms: the target starts only then, and its done finishes
        // the delay task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(target.isStarted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(target.isRunning)
        target.done()
        assertTrue(delay.isSuccess())
    }
}
