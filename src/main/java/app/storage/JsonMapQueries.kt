/*
 * Wraps the json_map table: get returns a live query for one id, and insert upserts a row and then
 * notifies listeners on json_map. Any query made by get through the same driver re-runs after each
 * insert.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class JsonMapQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {

    fun get(id: String): Query<JsonMap> {
        return get(id) { id_, json -> JsonMap(id_, json) }
    }

    /**
     * The mapper receives the id and then the json, both read as non-null strings. A NULL in
     * either column throws at the !! when the row is mapped.
     */
    fun <T : Any> get(id: String, mapper: (String, String) -> T): Query<T> {
        return GetQuery(id) { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }
    }

    // Query for a single entry by id; a() runs it on the driver with the id bound
    private inner class GetQuery<out T : Any>(
        val id: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        /**
         * Registering under json_map is what lets the notification sent by insert reach this
         * query.
         */
        override fun addListener(listener: Query.Listener) = driver.addListener("json_map", listener = listener)

        override fun removeListener(listener: Query.Listener) = driver.removeListener("json_map", listener = listener)

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                407682959,
                "SELECT json_map.id, json_map.json FROM json_map WHERE id = ?",
                mapper,
                1
            ) {
                bindString(0, id)
            }

        override fun toString(): String = "JsonMap.sq:get"
    }

    fun insert(id: String, json: String) {
        driver.execute(
            -818840608, """
      |INSERT OR REPLACE INTO json_map(
      |    id,
      |    json
      |) VALUES(
      |    ?,?
      |)
      """.trimMargin(), 2
        ) {
            bindString(0, id)
            bindString(1, json)
        }
        // Reuses the insert statement's own identifier and notifies only the json_map listeners.
        notifyQueries(-818840608) { emit ->
            emit("json_map")
        }
    }
}
