package app.database

import app.cash.sqldelight.Query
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
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val queries = DbProvider.database().landscapeGroupQueries
        val query = queries.get("landscape")
        var changes = 0
        query.addListener(Query.Listener { changes++ })
        queries.insert("landscape", """{"id":"#global"}""")
        assertEquals("""{"id":"#global"}""", query.executeAsOne().json)
        assertEquals(1, changes)

        DbProvider.database().showcaseQueries.insert(7, 1, "{}", "{\"a\":1}")
        val group = DbProvider.database().showcaseQueries.getAllGroups().executeAsOne()
        assertEquals(7L, group.groupId)
        assertEquals("{\"a\":1}", group.localJson)
    }
}
