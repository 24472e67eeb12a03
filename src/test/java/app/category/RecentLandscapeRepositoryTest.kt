/*
 * Fills the recent-landscapes folder with two landscape files of set modification times plus a
 * .nomedia file. It checks that RecentLandscapeRepository.loadLandscapes lists only the two,
 * newest first, as recent-category stubs still to be loaded.
 */
package app.category

import app.landscape.LocationSettings
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecentLandscapeRepositoryTest {
    @Test
    fun recentLandscapesAreListedNewestFirstWithoutHiddenFiles() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // No storage folder was picked, so the landscapes are the files of the recent folder.
        YoStorage.setLandscapeStorageAccess(LandscapeStorage())
        val dir = File(Disk.getStorageDirPath(4))
        dir.mkdirs()
        // Modification times of 1,000,000 and 2,000,000 ms since the epoch make new.yla the newer
        // file.
        File(dir, "old.yla").apply { writeText("old") }.setLastModified(1_000_000L)
        File(dir, "new.yla").apply { writeText("new") }.setLastModified(2_000_000L)
        File(dir, ".nomedia").writeText("")
        RecentLandscapeRepository.organizerParams = LocationSettings()

        val items = RecentLandscapeRepository.loadLandscapes()
        // Only the last path segment of each id is compared, so the folder part does not affect
        // the check.
        assertEquals(listOf("new.yla", "old.yla"), items.map { it.landscapeId.substringAfterLast('/') })
        assertTrue(items.all { it.isStub && it.needsLoading && it.category == "recent" })
    }
}
