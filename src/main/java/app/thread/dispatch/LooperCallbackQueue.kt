/*
 * A callback queue tied to one thread, which it registers with ThreadManager. Posted work runs at
 * once when the caller is on that thread or the queue is disposed; other callers go through
 * enqueue. Delayed callbacks live in two parallel lists sorted by due time, where index i of
 * dueTimes belongs to index i of callbacks. Every insert and removal therefore touches both lists.
 * poll must run on the owning thread; it runs all due callbacks and then dispatches an idle event.
 */
package app.thread.dispatch

import rs.core.event.EventDispatcher
import rs.core.severe
import rs.core.thread.AbstractAndroidThreadController
import rs.core.thread.ThreadDispatcher
import rs.core.thread.ThreadManager

abstract class LooperCallbackQueue : AbstractAndroidThreadController() {
    private var active: Boolean = false
    private val dueTimes: ArrayList<Long> = ArrayList()
    private val callbacks: ArrayList<() -> Unit> = ArrayList()
    private val scheduler: ThreadDispatcher = ThreadDispatcher(this)
    private val idleState: EventDispatcher<Any?> = EventDispatcher()


    init {
        ThreadManager.register(this, this.thread)
    }

    override fun getDispatcher(): EventDispatcher<Any?> {
        return this.idleState
    }

    override fun getBackgroundDispatcher(): ThreadDispatcher {
        return this.scheduler
    }

    override fun post(lambda: () -> Unit) {
        // After disposal, work runs inline on the caller's thread instead of being queued.
        if (this.isDisposed) {
            lambda.invoke()
            return
        } else if (this.isCurrentThread) {
            lambda.invoke()
        } else {
            this.enqueue(lambda)
        }
    }


    /**
     * Clears the background dispatcher and both parallel lists before unregistering the thread.
     */
    override fun dispose() {
        dispose(true)
        getBackgroundDispatcher().clear()
        dueTimes.clear()
        callbacks.clear()
        ThreadManager.unregister(this.thread)
    }

    /**
     * Removes every pending entry equal to lambda, one pair per pass. Other threads may call this
     * only after disposal, and the loop stops with a severe log after 1000 removals.
     */
    override fun removeCallbacks(lambda: () -> Unit) {
        if (Thread.currentThread() != this.thread && !this.isDisposed) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        } else {
            var i = 0

            while(i < 1000) {
                val index = this.callbacks.indexOf(lambda)
                if (index == -1) {
                    return
                }

                this.callbacks.removeAt(index)
                this.dueTimes.removeAt(index)
                ++i
            }

            if (i == 1000) {
                severe("removeCallbacks(), seems like an infinite loop")
            }

        }
    }

    override fun postDelayed(lambda: () -> Unit, delayMillis: Long) {
        if (!this.isDisposed) {
            if (!this.isDisposed) {
                this.assertCurrentThread()
            }

            // Due times use wall-clock milliseconds, the same clock poll compares against.
            val dueTime = System.currentTimeMillis() + delayMillis
            val count = this.dueTimes.size
            var position = -1
            var count2 = 0

            // keep the queue sorted by due time
            while(true) {
                if (count2 >= count) {
                    if (position == -1) {
                        position = count
                    }

                    this.callbacks.add(position, lambda)
                    this.dueTimes.add(position, dueTime)
                    return
                }

                // The strict comparison places a new entry after existing ones with equal due
                // times. For dueTimes [100, 200, 200], a new 200 goes to index 3 and a new 150 to
                // index 1, so same-time callbacks run in posting order.
                if (dueTime < (this.dueTimes[count2] as Long)) {
                    position = count2
                    break
                }

                ++count2
            }

            if (position == -1) {
                position = count
            }

            this.callbacks.add(position, lambda)
            this.dueTimes.add(position, dueTime)
        }
    }

    override fun poll() {
        if (Thread.currentThread() != this.thread) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        } else {
            while(this.dueTimes.size != 0) {
                val dueTime = this.dueTimes[0] as Long
                // The list is sorted, so the first entry that is not yet due means none after it
                // is due.
                if (dueTime > System.currentTimeMillis()) {
                    break
                }

                // Both entries are removed before the callback runs, so a callback that posts or
                // removes work sees consistent lists.
                this.dueTimes.removeAt(0)
                val callback = this.callbacks.removeAt(0)
                callback()
            }

            // The idle event is dispatched on every poll, even when no callback ran.
            getDispatcher().dispatch(null)
        }
    }
    fun setActive(value: Boolean) {
        this.active = value
    }
}
