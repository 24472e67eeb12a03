/*
 * Checks that a group row stored in the showcase database, with a LocalGroupModel's JSON as its
 * payload, is read back by GroupModel.read together with a ServerGroupModel. The app context is
 * set first so that DbProvider can open the database. The local timestamp and flags come back from
 * the row's JSON.
 */
package yo.lib.mp.model.landscape.showcase

import app.database.DbProvider
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.json.JsonUtils

@RunWith(RobolectricTestRunner::class)
class GroupModelTest {
    @Test
    fun aWrittenGroupIsReadBackWithItsLocalState() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val local = LocalGroupModel()
        local.timestamp = 1234L
        local.isNew = true
        // written as the repository's WriteTask writes a group row
        val queries = DbProvider.database().showcaseQueries
        queries.insert(7L, 1L, "", JsonUtils.stringify(local.toJson()))
        // single fails the test if no row, or more than one row, has group id 7.
        val row = queries.getAllGroups().executeAsList().single { it.groupId == 7L }

        val group = GroupModel()
        group.read(ServerGroupModel(7L, "Sea"), row)
        assertEquals(7L, group.groupId)
        assertEquals(1234L, group.localModel.timestamp)
        // isNotified was never set, so it keeps its false value through the write and the read.
        assertTrue(group.localModel.isNew && !group.localModel.isNotified)
    }
}
