/*
 * Queues StateRequests for loading. enqueue counts each request and adds a callback to its
 * dispatcher that calls dispatch. It then starts the request's load on a background JobRunner.
 * dispatch marks the request active and hands it to the listener unless the queue is cancelled.
 */
package forecast

import app.state.StateRequest
import kotlinx.atomicfu.atomic

class ForecastRequestQueue {

    interface ForecastRequestQueueListener {
        fun onRequest(request: StateRequest)
    }

    private var cancelled = false

    var busy = false

    private val jobRunner = JobRunner()

    /**
     * Atomic, so enqueues from several threads do not lose counts.
     */
    private val requestCounter = atomic(0)

    fun dispatch(request: StateRequest) {
        if(cancelled) {
            return
        }
        request.isActive = true
        // With no listener set, the request is marked active but goes nowhere.
        listener?.onRequest(request)
    }


    fun enqueue(request: StateRequest) {
        requestCounter.incrementAndGet()
        // The callback is added before the load is launched, so a fast load cannot notify before
        // it is registered.
        request.dispatcher.add {
            dispatch(request)
        }
        jobRunner.launch {
            request.load()
        }
    }

    var listener: ForecastRequestQueueListener? = null


    companion object {

    }

}
