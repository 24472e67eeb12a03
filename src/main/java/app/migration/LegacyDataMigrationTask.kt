package app.migration

import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.core.options.AppPreferences

/**
 * Moves the data of versions before 904 into the current stores (MigrationController queues it
 * once). What that data was and where it lay is shown nowhere, so nothing is moved (README); it
 * marks the migration done on finish, as the other migration tasks do.
 */
class LegacyDataMigrationTask : Task2() {
    override fun doStart() {
        finish()
    }

    override fun doFinish(result: TaskResult) {
        AppPreferences.setLegacyDataMigrated(true)
    }
}
