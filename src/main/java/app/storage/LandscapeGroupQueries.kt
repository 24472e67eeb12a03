/*
 * Wraps the landscape_group table: deleteAll clears it, insert upserts one group, and getAll
 * returns a live query ordered by id. Both writes notify landscape_group listeners, so a getAll
 * query re-runs after either one.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeGroupQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    fun deleteAll() {
        // The statement binds no parameters, hence the count of 0, and empties the whole table in
        // a single statement.
        driver.execute(-49389719, """DELETE FROM landscape_group""", 0)
        notifyQueries(-49389719) { emit ->
            emit("landscape_group")
        }
    }

    fun getAllGroups() = getAll(::LandscapeGroup)

    /**
     * Columns map in the order id, group_id, showcase_id, server_json, local_json. A NULL in any
     * of them throws at the !! during mapping.
     */
    fun <T : Any> getAll(mapper: (Long, Long, Long, String, String) -> T): Query<T> =
        Query(
            -214216744,
            arrayOf("landscape_group"),
            driver,
            "LandscapeGroup.sq",
            "getAll",
            """SELECT landscape_group.id, landscape_group.group_id, landscape_group.showcase_id, landscape_group.server_json, landscape_group.local_json FROM landscape_group ORDER BY landscape_group.id"""
        ) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4)!!
            )
        }

    /**
     * The id column is not bound here, so its value is left for the database to supply. A row that
     * conflicts on a uniqueness constraint is replaced.
     */
    public fun insert(group_id: Long, showcase_id: Long, server_json: String, local_json: String) {
        driver.execute(
            -148641754, """
      |INSERT OR REPLACE INTO landscape_group(
      |    group_id,
      |    showcase_id,
      |    server_json,
      |    local_json
      |) VALUES(
      |    ?,?,?,?
      |)
      """.trimMargin(), 4
        ) {
            // b() binds a long, a() a string
            bindLong(0, group_id)
            bindLong(1, showcase_id)
            bindString(2, server_json)
            bindString(3, local_json)
        }
        notifyQueries(-148641754) { emit ->
            emit("landscape_group")
        }
    }
}
