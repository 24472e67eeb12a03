package app.database

import app.util.AppContextHolder

class DatabaseFactory {
    /**
     * Each call builds a new database on the shared storage driver and the application context.
     */
    fun createDatabase(dbName: String): C0.d_2 = D0.d_2(
        app.storage.Database.getDriver(),
        AppContextHolder.getContext(),
        dbName,
    )
}
