package rs.core.json

import app.util.AppContextHolder
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.file.StoragePaths

@RunWith(RobolectricTestRunner::class)
class JsonTaskTest {
    @Before
    fun setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    private fun load(url: String, text: String?): JsonTask {
        val file = File(StoragePaths.resolvePath(url))
        file.parentFile!!.mkdirs()
        if (text != null) file.writeText(text) else file.delete()
        val task = JsonTask(url)
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        assertTrue(finished)
        return task
    }

    @Test
    fun storedJsonLoadsAndBadTextFails() {
        val task = load("cache://weather/a.json", """{"temperature":{"value":3}}""")
        assertTrue(task.isSuccess())
        assertEquals(JsonPrimitive(3), task.jsonObject!!["temperature"].let { (it as Map<*, *>)["value"] })
        assertEquals("parseError", load("cache://weather/b.json", "{oops").error!!.id)
        assertEquals("fileNotFound", load("document://missing.json", null).error!!.id)
        assertNull(load("c.json", "[1]").jsonObject)
    }

    @Test
    fun urlsResolveUnderTheirFolders() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(context.cacheDir.absolutePath + "/weather/a.json", StoragePaths.resolvePath("cache://weather/a.json"))
        assertEquals(context.filesDir.absolutePath + "/documents/x.yla", StoragePaths.resolvePath("document://x.yla"))
        assertEquals("/sdcard/x", StoragePaths.resolvePath("file:///sdcard/x"))
        assertEquals(context.filesDir.absolutePath + "/landscape/my", StoragePaths.resolvePath("landscape/my"))
    }
}
