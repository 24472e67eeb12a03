package yo.lib.mp.model.appdata

import app.database.DbProvider
import app.storage.AppdataFiles
import rs.core.task.Task2

/** Reads every appdata file record (path and expiration) that AppdataRepository keeps. */
class LoadAppdataFileEntities : Task2() {
    var entities: List<AppdataFiles> = emptyList()
        private set

    override fun doStart() {
        entities = DbProvider.database().statement.getAllFiles().executeAsList()
        done()
    }
}
