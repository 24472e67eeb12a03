package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class AppdataFilesQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    public fun getAllFiles(): Query<AppdataFiles> = getAll(::AppdataFiles)

    // h() is the driver; B0.d_2.a builds a query that listens to the given tables
    public fun <T : Any> getAll(mapper: (String, String) -> T): Query<T> = Query(-1086636032,
        arrayOf("appdata_files"), driver, "AppdataFiles.sq", "getAll", "SELECT appdata_files.file_path, appdata_files.expiration_gmt\nFROM appdata_files") { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!
      )
    }

    /**
     * INSERT OR REPLACE overwrites an existing row whose key matches instead of failing; which
     * column is the key is decided by the table, not here.
     */
    public fun insert(file_path: String, expiration_gmt: String) {
      driver.execute(-1021061042, """
      |INSERT OR REPLACE INTO appdata_files(
      |    file_path,
      |    expiration_gmt
      |) VALUES(
      |    ?,?
      |)
      """.trimMargin(), 2) {
        // Bind indexes are zero-based and follow the order of the ? placeholders, so file_path
        // must stay at 0.
        bindString(0, file_path)
        bindString(1, expiration_gmt)
      }
      // i() tells the listeners of the emitted tables that they changed
      notifyQueries(-1021061042) { emit ->
        emit("appdata_files")
      }
    }
}
