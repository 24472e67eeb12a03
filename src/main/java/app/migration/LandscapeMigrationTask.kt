/*
 * Copies the "random" value under "locationManager" in the given json into the landscape group
 * table as the "landscape" row, inside one database transaction.
 */
package app.migration

import app.util.Clock
import app.cash.sqldelight.TransactionWithoutReturn as DbTransaction
import app.database.DbProvider
import app.storage.Database
import util.json.JsonUtils
import rs.core.task.ReloadTask
import kotlinx.serialization.json.JsonObject

class LandscapeMigrationTask(private val data: JsonObject?): ReloadTask(Clock.threadController()) {

    /**
     * Returns false for null data or for data without "locationManager".
     */
    override fun doNeed(): Boolean {
        data ?: return false
        return JsonUtils.getElement(data, "locationManager") != null
    }

    override fun doRun() {
        migrate()
    }

    private fun migrate() {

        val locationManagerDataJson = JsonUtils.getElement(data, "locationManager")
        val randomDataJson = JsonUtils.getElement(locationManagerDataJson, "random")
        // The serialized "random" value is stored as text under the key "landscape".
        val s = JsonUtils.toJsonString(randomDataJson)
        val database = DbProvider.database()

        database.transaction {
            saveLandscape(database, s, this)
            Unit
        }
    }

    private fun saveLandscape(database: Database, s: String, transaction: DbTransaction) {
        database.landscapeGroupQueries.insert("landscape", s)
    }

}
