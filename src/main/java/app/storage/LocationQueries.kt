/*
 * Reads and writes the location table, which pairs a locationId with a JSON string. Both selects
 * are live queries keyed to the location table. Insert and delete notify that table after running,
 * so listeners on either select are told to re-read.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

class LocationQueries(driver: app.cash.sqldelight.db.SqlDriver) : TransacterImpl(driver) {
    /**
     * Uses the inner LocationQuery because this select takes a bound parameter; both columns are
     * read with !!.
     */
    public fun <T : Any> selectLocationMapped(locationId: String, mapper: (
    locationId: String,
    json: String,
  ) -> T): Query<T> = LocationQuery(locationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectLocation(locationId: String): Query<Location> = selectLocationMapped(locationId)
      { locationId_, json ->
    Location(
      locationId_,
      json
    )
  }

  /**
   * Returns every row sorted by locationId.
   */
  public fun <T : Any> selectAllLocationsMapped(mapper: (
    locationId: String,
    json: String,
  ) -> T): Query<T> = Query(671383049, arrayOf("location"), driver, "Location.sq", "getAll",
      """
  |SELECT location.locationId, location.json
  |FROM location
  |ORDER BY locationId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAllLocations(): Query<Location> = selectAllLocationsMapped { locationId, json ->
    Location(
      locationId,
      json
    )
  }

  /**
   * OR REPLACE makes a second write for a conflicting key overwrite the row instead of failing.
   */
  public fun insertLocation(locationId: String, json: String) {
    driver.execute(736958039, """INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)""",
        2) {
      bindString(0, locationId)
      bindString(1, json)
    }
    notifyQueries(736958039) { emit ->
      emit("location")
    }
  }

  public fun deleteLocation(locationId: String) {
    driver.execute(585292105, """DELETE FROM location WHERE locationId = ?""", 1) {
      bindString(0, locationId)
    }
    notifyQueries(585292105) { emit ->
      emit("location")
    }
  }

  /**
   * Registers its listeners on the location table and binds locationId afresh on each execute, so
   * re-running after a notification reads that id's current row.
   */
  private inner class LocationQuery<out T : Any>(
    public val locationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) = driver.addListener("location", listener = listener)

    override fun removeListener(listener: Query.Listener) = driver.removeListener("location", listener = listener)

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(81334392,
        """SELECT location.locationId, location.json FROM location WHERE locationId = ?""", mapper,
        1) {
      bindString(0, locationId)
    }

    public override fun toString(): String = "Location.sq:get"
  }
}
