/*
 * Opens an Android SQLite driver for the named database file with app.storage.Database's schema
 * and the app-wide context.
 */
package app.database

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.util.AppContextHolder

class DatabaseFactory {
    fun createDatabase(dbName: String): SqlDriver = AndroidSqliteDriver(
        app.storage.Database.createSchema(),
        AppContextHolder.getContext(),
        dbName,
    )
}
