/*
 * Reads, replaces and clears the landscape_showcase table. The select is a live Query on that
 * table, and each write notifies it afterwards.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl

class LandscapeShowcaseQueries(driver: app.cash.sqldelight.db.SqlDriver) : TransacterImpl(driver) {
    /**
     * LIMIT 1 yields at most one row. Only server_json may be null; a NULL in any other column
     * throws on its !!.
     */
    public fun <T : Any> selectShowcaseMapped(mapper: (
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?,
  ) -> T): Query<T> = Query(-1158781976,
            arrayOf("landscape_showcase"), driver, "LandscapeShowcase.sq", "getShowcase",
            """SELECT landscape_showcase.id, landscape_showcase.timestamp, landscape_showcase.group_count, landscape_showcase.is_first_load, landscape_showcase.version_check_timestamp, landscape_showcase.server_json FROM landscape_showcase ORDER BY 'id' LIMIT 1""") { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
        cursor.getString(5)
      )
    }

  public fun selectShowcase(): Query<LandscapeShowcase> = selectShowcaseMapped { id, timestamp,
      group_count, is_first_load, version_check_timestamp, server_json ->
    LandscapeShowcase(
      id,
      timestamp,
      group_count,
      is_first_load,
      version_check_timestamp,
      server_json
    )
  }

  /**
   * On a uniqueness conflict, SQLite's OR REPLACE removes the old row first, so this insert also
   * serves as an update. Six arguments are bound by index, 0 to 5.
   */
  public fun insertShowcase(
    id: Long,
    timestamp: String,
    groupCount: Long,
    isFirstLoad: Long,
    versionCheckTimestamp: Long,
    serverJson: String?,
  ) {
    driver.execute(-1631238956, """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id,
        |    timestamp,
        |    group_count,
        |    is_first_load,
        |    version_check_timestamp,
        |    server_json
        |) VALUES(
        |    ?,?,?,?,?,?
        |)
        """.trimMargin(), 6) {
      bindLong(0, id)
      bindString(1, timestamp)
      bindLong(2, groupCount)
      bindLong(3, isFirstLoad)
      bindLong(4, versionCheckTimestamp)
      bindString(5, serverJson)
    }
    notifyQueries(-1631238956) { emit ->
      emit("landscape_showcase")
    }
  }

  /**
   * Removes every row, so the select then returns no result.
   */
  public fun deleteShowcase() {
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    // Listeners on landscape_group are told to refresh as well as those on landscape_showcase,
    // even though the statement only touches landscape_showcase.
    notifyQueries(1341037563) { emit ->
      emit("landscape_group")
      emit("landscape_showcase")
    }
  }
}
