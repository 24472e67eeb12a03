package app.database

import app.storage.Database

/** The app's storage, opened on first use over the SQLite file [NAME]. */
object DbProvider {
    const val NAME = "storage.db"

    @JvmField
    val instance = this

    val database: Database by lazy { Database.createDatabase(DatabaseFactory().createDatabase(NAME)) }

    fun database(): Database = database
}
