/*
 * Writes a hand-built FlatBuffers display tree to the app's files folder, loads it through
 * FbLoader, pumping the main looper until the task ends, and reads the parsed root and its one
 * child back. displayTree finishes the region, then the child that points at it, then the children
 * vector, then the root, because a FlatBuffers builder needs each referenced object finished
 * before it starts the table that refers to it. A path with no file must end in failure.
 */
package fb

import android.os.Looper
import app.config.UrlRequest
import app.util.AppContextHolder
import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FbLoaderTest {
    private fun load(path: String): FbArmature2 {
        val task = FbLoader.load(UrlRequest(path), "FbDisplayObject")
        task.start()
        val end = System.currentTimeMillis() + 5000
        // Waits at most 5 s; no timeout is asserted, so an unfinished task is returned as it is.
        while (!task.isFinished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return task
    }

    /** A display tree file: a root with one image child that has its atlas region. */
    private fun displayTree(): ByteArray {
        val b = FlatBufferBuilder()
        val rx = b.createString("10")
        // The region table writes only slot 1, x; y is left unwritten.
        b.startTable(7)
        b.addOffset(1, rx, 0)
        val region = b.endTable()
        val name = b.createString("tree")
        val type = b.createString("image")
        val visible = b.createString("true")
        // The child table's slots 0, 1, 8 and 9 hold the name, type, visible and region that the
        // asserts read back.
        b.startTable(12)
        b.addOffset(0, name, 0)
        b.addOffset(1, type, 0)
        b.addOffset(8, visible, 0)
        b.addOffset(9, region, 0)
        val child = b.endTable()
        val children = b.createVectorOfTables(intArrayOf(child))
        val rootName = b.createString("root")
        // The root table's slot 0 is its name and slot 11 its children vector.
        b.startTable(12)
        b.addOffset(0, rootName, 0)
        b.addOffset(11, children, 0)
        b.finish(b.endTable())
        // Copies out only the finished buffer's bytes.
        return b.sizedByteArray()
    }

    @Test
    fun aDisplayTreeFileIsReadByItsBuilderIdAndAMissingOneFails() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val file = File(RuntimeEnvironment.getApplication().filesDir, "tree.bin")
        file.writeBytes(displayTree())
        val task = load(file.path)
        val root = task.content as FbChildData
        assertEquals("root", root.name())
        assertEquals(1, root.childCount())
        val child = root.getChild(0)
        assertEquals("image", child.type())
        assertEquals("true", child.visible())
        assertEquals("10", child.region()!!.x())
        // y was never written, yet it reads back as "0".
        assertEquals("0", child.region()!!.y())
        assertFalse(load(file.path + ".missing").isSuccess())
    }
}
