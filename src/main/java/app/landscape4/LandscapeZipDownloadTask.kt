/*
 * Downloads a landscape's zip archive, storing it under appdata/landscape/ plus the short id and
 * fetching it from the same path on the appdata server.
 */
package app.landscape4

import app.zipdownload.ZipDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

open class LandscapeZipDownloadTask(val landscape: LandscapeView2, fileName: String, versionUrlIndex: Int) : ZipDownloadTask(fileName, versionUrlIndex, "appdata/" + buildLandscapeKey(landscape.requireInfo().id)) {

    override fun buildServerDir(serverUrl: String?): String {
        return AppdataServer.getServerUrl(serverUrl) + "/" + buildLandscapeKey(landscape.requireInfo().id)
    }

    override fun doStart() {
        super.doStart()
        // Registration as a content task is posted to the landscape's thread rather than done on
        // the caller's thread.
        landscape.threadController.post {
            landscape.addContentTask(this)
        }
    }

    companion object {
        /**
         * Lives in the companion because the constructor call needs it before an instance exists.
         */
        private fun buildLandscapeKey(id: String): String {
            return "landscape/" + NativeLandscapeIds.findShortId(id)
        }
    }

}
