/*
 * Round-trips a showcase through two LandscapeShowcaseRepository instances. The first one takes a
 * server JSON, writes the whole showcase, and then writes one group whose local flag changed after
 * that first write. The second one loads it all back. Writes are async, so the main looper is
 * idled after each one to let it finish before the next step. The load is polled until isLoaded.
 */
package yo.lib.mp.model.landscape.showcase

import android.os.Looper
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.json.JsonUtils

@RunWith(RobolectricTestRunner::class)
class LandscapeShowcaseRepositoryTest {
    /**
     * Runs every task queued on Robolectric's main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aWrittenShowcaseIsLoadedBackWithItsGroupState() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // totalGroupCount says 2 while only one group is listed; the loaded groupCount follows
        // totalGroupCount, not the size of the list.
        val json = """{"versionTimestamp":"2026-12-01T10:00:00Z","totalGroupCount":2,"groups":[
            {"id":7,"name":"Winter","isPremium":true,"landscapes":[{"id":101,"name":"Hill","views":["day"]}]}]}"""
        val written = LandscapeShowcaseRepository()
        written.showcaseModel.updateWithServerJson(json, ServerShowcaseModel.fromJson(JsonUtils.parse(json)))
        written.writeAsync()
        idle()
        val group = written.showcaseModel.groups[0]
        group.localModel.isNotified = true
        // The flag was set after writeAsync had finished, so it reaches storage only through this
        // group write.
        written.writeGroupAsync(group)
        idle()

        val read = LandscapeShowcaseRepository()
        read.requestLoadShowcaseTask()
        // the read runs on the background worker and finishes on the main thread
        yo.activity.StartTest.runUntil { read.showcaseModel.isLoaded }
        val model = read.showcaseModel
        assertTrue(model.isLoaded)
        assertEquals(2L, model.groupCount)
        val readGroup = model.groups.single()
        assertEquals(7L, readGroup.groupId)
        assertTrue(readGroup.serverModel.isPremium)
        assertEquals("Hill", readGroup.serverModel.landscapes[0].name)
        // The group's local state comes from the later group write, not from the first showcase
        // write.
        assertTrue(readGroup.localModel.isNotified)
    }
}
