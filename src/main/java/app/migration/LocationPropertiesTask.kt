/*
 * Reads two optional parts of the given json and serializes them into one object. That object is
 * inserted in a single transaction through the landscape group queries. A rollback sends an error
 * report, while a commit triggers an empty handler.
 */
package app.migration

import app.util.Clock
import app.cash.sqldelight.TransactionWithoutReturn as DbTransaction
import report.ErrorReporter
import app.database.DbProvider
import app.storage.JsonMapQueries
import util.json.JsonUtils
import rs.core.task.ReloadTask
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Extracts keys: favoriteLocations, recentLocations from the given json,
 * then converts the data into LocationManager data format and writes into jsonMap "location"
 */
class LocationPropertiesTask(private val data: JsonObject): ReloadTask(Clock.threadController()) {
    /**
     * Returns true when either key is present, even if the other is missing.
     */
    override fun doNeed(): Boolean {
        val favorites = JsonUtils.getElement(data, "favoriteLocations")
        val recent = JsonUtils.getElement(data, "recentLocations")
        return favorites != null || recent != null
    }

    override fun doRun() {
        val locationManagerProperties = mutableMapOf<String, JsonElement>()

        // copy favorites
        val favoriteLocations = JsonUtils.getElement(data, "favoriteLocations")
        if (favoriteLocations != null) {
            // Favorite entries are copied flat, with each one becoming a top-level key, while
            // recents are nested, so {"favoriteLocations":{"a":1},"recentLocations":{"b":2}}
            // yields {"a":1,"recentLocations":{"b":2}}.
            val favorites = JsonUtils.parseMap(JsonUtils.toJsonString(favoriteLocations))
            for ((key, value) in favorites) {
                locationManagerProperties[key] = value
            }

        }

        // copy recents
        val recentLocations = JsonUtils.getElement(data, "recentLocations")
        if (recentLocations != null) {
            val recent = JsonUtils.parseMap(JsonUtils.toJsonString(recentLocations))
            // This is written after the favorites, so a favorite key named "recentLocations" is
            // replaced here.
            JsonUtils.putObject(locationManagerProperties, "recentLocations", recent)
        }
        val s = JsonUtils.toJsonString(JsonObject(locationManagerProperties))

        val queries = DbProvider.database().landscapeGroupQueries

        queries.transaction {
            saveLocation(queries, s, this)
            Unit
        }
    }

    /**
     * Handlers are registered before the insert so that a failure of the insert reaches afterRollback.
     */
    private fun saveLocation(queries: JsonMapQueries, s: String, transaction: DbTransaction) {
        transaction.afterRollback {
            logTransactionError()
        }
        transaction.afterCommit {
            emptyAction()
        }
        queries.insert("location", s)
    }

    private fun logTransactionError() {
        // This reports a new exception instead of throwing it, so the rollback callback itself
        // does not fail.
        ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
    }

    private fun emptyAction() {
        // nothing to do on success
    }
}
