package app.storage

import B0.h_2
import C0.c_2
import C0.d_2

class JsonMapQueries(
    driver: d_2,
) : h_2(driver) {

    fun get(id: String): B0.c_2<JsonMap> {
        return get(id) { id_, json -> JsonMap(id_, json) }
    }

    /**
     * Both columns are read with !!, so a row with a NULL id or json throws here instead of
     * reaching the mapper.
     */
    fun <T : Any> get(id: String, mapper: (String, String) -> T): B0.c_2<T> {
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
        mapper: (c_2) -> T
    ) : B0.c_2<T>(mapper) {
        /**
         * The trailing 1 is the parameter count and must match the single ? placeholder bound at
         * index 0.
         */
        override fun <R> a(mapper: (c_2) -> C0.b_2<R>): C0.b_2<R> =
            h().C(
                407682959,
                "SELECT json_map.id, json_map.json FROM json_map WHERE id = ?",
                mapper,
                1
            ) {
                a(0, id)
            }

        override fun toString(): String = "JsonMap.sq:get"
    }

    fun insert(id: String, json: String) {
        h().w(
            -818840608, """
      |INSERT OR REPLACE INTO json_map(
      |    id,
      |    json
      |) VALUES(
      |    ?,?
      |)
      """.trimMargin(), 2
        ) {
            a(0, id)
            a(1, json)
        }
        // Uses the same identifier as the w() call above; only json_map listeners are told.
        i(-818840608) { emit ->
            emit("json_map")
        }
    }
}
