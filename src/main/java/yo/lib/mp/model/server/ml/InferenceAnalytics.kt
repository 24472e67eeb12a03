/*
 * Sends the sky inference's failures and timings to Analytics as named events. Each event carries
 * a map of string parameters, so millisecond durations are turned into strings before they are
 * sent.
 */
package yo.lib.mp.model.server.ml

import analytics.Analytics

/**
 * Logs the sky mask inference's errors and timings as analytics events.
 */
object InferenceAnalytics {
    fun logServerInferenceError(where: String) {
        Analytics.logEvent("server_sky_inference_error", mapOf("where" to where))
    }

    fun logServerInferenceWaitTimeInMillis(ms: Long) {
        Analytics.logEvent("server_sky_inference_wait", mapOf("ms" to ms.toString()))
    }

    fun logInferenceExecutionTime(step: String, ms: Long) {
        Analytics.logEvent("sky_inference_time", mapOf("step" to step, "ms" to ms.toString()))
    }
}
