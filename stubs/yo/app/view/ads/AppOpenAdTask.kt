package yo.app.view.ads

import rs.core.task.Task2
import rs.lib.mp.ad.AdLoadError

/**
 * Stand-in: loads an app-open ad. No ad network is served in this build, so the load ends at once
 * with no fill (error code 3).
 */
class AppOpenAdTask : Task2() {
    override fun doStart() {
        errorFinish(AdLoadError(NO_FILL))
    }

    private companion object {
        const val NO_FILL = 3
    }
}
