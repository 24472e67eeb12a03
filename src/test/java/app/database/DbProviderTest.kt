/*
 * Tests the database layer. The shared database from DbProvider should read back rows written to
 * two tables and notify a live query's listener. A file created at schema version 13 should be
 * upgraded on open by the current LandscapeDatabase schema, so that locations can be stored in it.
 */
package app.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.landscape.database.LandscapeDatabase
import app.storage.LocationQueries
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbProviderTest {
    @Test
    fun aRowWrittenIsReadBackAndItsQueryIsToldOnce() {
        // DbProvider.database() is called right after this, so the application context is set
        // first.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val queries = DbProvider.database().landscapeGroupQueries
        val query = queries.get("landscape")
        var changes = 0
        // The listener counts the change notifications the query gets.
        query.addListener(Query.Listener { changes++ })
        queries.insert("landscape", """{"id":"#global"}""")
        assertEquals("""{"id":"#global"}""", query.executeAsOne().json)
        // A single insert through the same queries object should notify the query exactly once.
        assertEquals(1, changes)

        // The first argument becomes groupId and the last becomes localJson, as the assertions
        // below read them back.
        DbProvider.database().showcaseQueries.insert(7, 1, "{}", "{\"a\":1}")
        val group = DbProvider.database().showcaseQueries.getAllGroups().executeAsOne()
        assertEquals(7L, group.groupId)
        assertEquals("{\"a\":1}", group.localJson)
    }

    @Test
    fun anInstallUpgradedFromVersion13StoresLocations() {
        val context = RuntimeEnvironment.getApplication()
        // This schema reports version 13 and creates its file by running the real migrations from
        // 1 to 13. Its migrate does nothing, since this schema only ever opens a new file.
        val old = object : SqlSchema<QueryResult.Value<Unit>> {
            override val version = 13L
            override fun create(driver: SqlDriver) = LandscapeDatabase.Schema.migrate(driver, 1, 13)
            override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion) = QueryResult.Unit
        }
        // Opening builds the version 13 file that the next open upgrades.
        AndroidSqliteDriver(old, context, "upgrade.db").apply { executeQuery(null, "SELECT 1", { it.next() }, 0); close() }
        // Opening the same file with the current schema makes the driver upgrade it from version
        // 13.
        val driver = AndroidSqliteDriver(LandscapeDatabase.Schema, context, "upgrade.db")
        LocationQueries(driver).insertLocation("gn:901", "{}")
        assertEquals("{}", LocationQueries(driver).selectLocation("gn:901").executeAsOne().json)
        driver.close()
    }
}
