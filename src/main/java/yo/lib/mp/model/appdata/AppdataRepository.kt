package yo.lib.mp.model.appdata

import app.database.DbProvider
import time.TimeUtils

/**
 * Keeps, for each downloaded appdata file (a path under the appdata folder), until when the app
 * still needs it; PurgeAppdataFilesTask removes the files whose time has passed.
 */
class AppdataRepository {
    /**
     * The file is needed for lifeTimeMs more from now; a later mark replaces an earlier one.
     */
    fun markFileUsage(filePath: String, lifeTimeMs: Long) {
        val expiration = TimeUtils.formatTime(TimeUtils.now() + lifeTimeMs)
        DbProvider.database().statement.insert(filePath, expiration)
    }
}
