/*
 * Builds every parcel before any database work starts, so a malformed entry stops the task before
 * anything is written. Each kept entry pairs a normalized id with the entry's whole JSON text, and
 * all entries are inserted in one transaction.
 */
package app.migration

import app.util.Clock
import app.cash.sqldelight.TransactionWithoutReturn as DbTransaction
import kotlinx.serialization.json.jsonObject
import app.database.DbProvider
import app.location.CityIdResolver
import app.location.LocationRepository2
import app.storage.LocationQueries
import util.json.JsonUtils
import rs.core.task.ReloadTask
import kotlinx.serialization.json.JsonObject

/**
 * Copies the "locations"/"location" entries of the given json into the location table,
 * keyed by the id resolved from each entry's server id.
 */
class StationLocationsTask(private val data: JsonObject?): ReloadTask(Clock.threadController()) {

    /**
     * Requires non-null data that holds a "locations" object with a "location" array.
     */
    override fun doNeed(): Boolean {
        data ?: return false
        val locations = JsonUtils.getObject(data, "locations") ?: return false
        return JsonUtils.getArray(locations, "location") != null
    }

    override fun doRun() {
        migrate()
    }

    private fun migrate() {
        val locations = JsonUtils.getObject(data, "locations") ?: return
        val array = JsonUtils.getArray(locations, "location") ?: return
        val stationLocations = mutableListOf<LocationRepository2.LocationInfoParcel>()

        for (index in 0 until array.size) {
            val element = array[index]
            // Throws if the element is not a JSON object, before any row is written.
            val locationInfo = element.jsonObject
            val server = JsonUtils.getObject(locationInfo, "server")
            val id = JsonUtils.getString(server, "id")
            // Entries whose id normalizes to null are skipped instead of failing the run.
            val locationId = CityIdResolver.normalizeId(id) ?: continue
            val infoJson = JsonUtils.toJsonString(locationInfo)
            val stationLocation = LocationRepository2.LocationInfoParcel(locationId, infoJson)
            stationLocations.add(stationLocation)
        }

        val queries = DbProvider.database().locationQueries

        // An empty list still opens the transaction but inserts nothing.
        queries.transaction {
            saveLocations(stationLocations, queries, this)
        }

    }

    private fun saveLocations(
        stationLocations: MutableList<LocationRepository2.LocationInfoParcel>,
        queries: LocationQueries,
        transaction: DbTransaction
    ) {
        for(locationInfo in stationLocations) {
            queries.insertLocation(locationInfo.id, locationInfo.json)
        }
    }

}
