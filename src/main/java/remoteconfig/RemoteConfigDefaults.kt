/*
 * A reload task on the Clock thread controller that loads Remote Config defaults from a resource
 * id; doRun returns at once, and a failed load is only reported to ErrorReporter.
 */
package remoteconfig

import report.ErrorReporter
import app.util.Clock
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.core.task.ReloadTask

class RemoteConfigDefaults(private val defaultsResource: Int) : ReloadTask(Clock.threadController()) {
    override fun doRun() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val task = remoteConfig.setDefaultsAsync(defaultsResource)
        task.addOnCompleteListener { task2 ->
            if (!task2.isSuccessful) {
                ErrorReporter.reportError(IllegalStateException("Remote config fetch failed"))
            }
        }
    }
}
