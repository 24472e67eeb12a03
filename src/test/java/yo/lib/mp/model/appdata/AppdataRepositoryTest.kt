/*
 * Checks that marking one path's usage twice keeps a single row whose expiry follows the longer,
 * later lifetime.
 */
package yo.lib.mp.model.appdata

import app.database.DbProvider
import app.util.AppContextHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class AppdataRepositoryTest {
    @Test
    fun aFileIsKeptUntilItsLifeTimeEnds() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val repo = AppdataRepository()
        repo.markFileUsage("test/usage", 1000L)
        // Both calls are for the same path; `single()` below proves they share one row.
        repo.markFileUsage("test/usage", 86400000L)
        val rows = DbProvider.database().statement.getAllFiles().executeAsList().filter { it.file_path == "test/usage" }
        val expires = TimeUtils.parseTime(rows.single().expiration_gmt)
        // An expiry past now plus 86000000 ms can only come from the 86400000 ms mark, not the
        // 1000 ms one.
        assertTrue(expires > TimeUtils.now() + 86000000L)
    }
}
