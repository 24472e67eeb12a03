/*
 * A task that fetches Remote Config values and ends with done on success or errorFinish on a
 * failed fetch. cacheExpiration is passed to fetch as its minimum interval in seconds, and fetched
 * values are not activated here. A NoSuchMethodError from the fetch call is reported and also ends
 * the task with an error.
 */
package remoteconfig

import report.ErrorReporter
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.core.RsError
import rs.core.severe
import rs.core.task.Task2

class RemoteConfigFetch(private val cacheExpiration: Long) : Task2() {
    override fun doStart() {
        var remoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            val task = remoteConfig.fetch(cacheExpiration)
            task.addOnCompleteListener { task2 ->
                if (!task2.isSuccessful) {
                    severe("Remote config download failed")
                    errorFinish(RsError("error", "Error"))
                    return@addOnCompleteListener
                }
                done()
            }
        }
        catch (e: NoSuchMethodError) {
            ErrorReporter.reportError(e)
            errorFinish(RsError("error", "Error"))
        }
    }
}
