/*
 * Writes a small armature file with the FlatBuffers builder and loads it through FbLoader as an
 * FbArmature task. It then converts the result with ArmatureConverter and checks names, display
 * offsets and frame counts turned into milliseconds at 24 fps. The builder writes bottom-up, so
 * strings, vectors and child tables are created before the table that points to them is started.
 */
package app.armature

import alroRel.nativewrap.ArmatureBase
import android.os.Looper
import app.armature.convert.ArmatureConverter
import app.config.UrlRequest
import app.util.AppContextHolder
import com.google.flatbuffers.FlatBufferBuilder
import fb.FbLoader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArmatureFileTest {
    /** An armature file: "man" at 24 fps, one armature with a bone, a slot and a 10-frame walk. */
    private fun armatureFile(): ByteArray {
        val b = FlatBufferBuilder()
        // Starts a table with the given number of field slots and stores each (field index,
        // offset) pair with default 0. It returns the finished table's offset and only handles
        // offset fields.
        fun table(fields: Int, vararg offsets: Pair<Int, Int>): Int {
            b.startTable(fields)
            for ((field, offset) in offsets) b.addOffset(field, offset, 0)
            return b.endTable()
        }
        // One key frame holds its duration string at field 2 and, at field 7, a transform whose
        // fields 0 and 1 both point to the string "0".
        fun frame(duration: String): Int {
            val d = b.createString(duration)
            val p = b.createString("0")
            val transform = table(8, 0 to p, 1 to p)
            return table(8, 2 to d, 7 to transform)
        }
        // Durations of 6 and 4 frames add up to the 10 frames set on the walk below.
        val frames = b.createVectorOfTables(intArrayOf(frame("6"), frame("4")))
        val timeline = table(6, 0 to frames, 1 to b.createString("root"))
        val timelines = b.createVectorOfTables(intArrayOf(timeline))
        val walkName = b.createString("walk")
        b.startTable(6)
        // FlatBuffers leaves out a field equal to its default, and 10 differs from 0.0, so it is
        // written.
        b.addFloat(0, 10f, 0.0)
        b.addOffset(3, walkName, 0)
        b.addOffset(5, timelines, 0)
        val walk = b.endTable()
        val bone = table(6, 3 to b.createString("root"))
        val pX = b.createString("1")
        b.startTable(8)
        b.addOffset(0, pX, 0)
        b.addOffset(1, pX, 0)
        // The asserts below read this 5 as the display's transform x and the "1" strings as its
        // pivot.
        b.addFloat(6, 5f, 0.0)
        val displayTransform = b.endTable()
        val display = table(3, 0 to b.createString("head"), 1 to displayTransform, 2 to b.createString("image"))
        val slot = table(3, 0 to display, 1 to b.createString("head"), 2 to b.createString("root"))
        val skin = table(2, 0 to b.createString("default"), 1 to b.createVectorOfTables(intArrayOf(slot)))
        val item = table(4, 0 to b.createVectorOfTables(intArrayOf(walk)), 1 to b.createVectorOfTables(intArrayOf(bone)),
            2 to b.createString("body"), 3 to skin)
        val items = b.createVectorOfTables(intArrayOf(item))
        val name = b.createString("man")
        b.startTable(3)
        b.addOffset(0, items, 0)
        b.addInt(1, 24, 0)
        b.addOffset(2, name, 0)
        b.finish(b.endTable())
        // sizedByteArray copies only the finished bytes out of the builder's buffer, which fills
        // from its end.
        return b.sizedByteArray()
    }

    @Test
    fun anArmatureFileIsReadAndConvertedWithItsTimingInMilliseconds() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val file = File(RuntimeEnvironment.getApplication().filesDir, "man.bin")
        file.writeBytes(armatureFile())
        // As ArmatureCollectionLoadTask loads each armature of a collection.
        val task = FbLoader.load(UrlRequest(file.path), "FbArmature")
        task.start()
        val end = System.currentTimeMillis() + 5000
        // Idling the paused main looper lets callbacks posted there by the load run; the poll
        // gives up after 5 seconds.
        while (!task.isFinished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val data = ArmatureConverter.convertArmature(task.displayObject() as ArmatureBase)
        assertEquals("man", data.name)
        val armature = data.armatures.single()
        assertEquals("body", armature.name)
        assertEquals("root", armature.boneDatas.single().label)
        val head = data.displayDatas.single()
        assertEquals(5f, head.transform.x)
        assertEquals(1f, head.pivot.components[0])
        val walk = armature.animationData.single()
        // 10 frames at 24 fps: 417 ms; the second key frame starts after 6 frames, at 250 ms.
        assertEquals(417, walk.depth)
        assertEquals(250, walk.transformTimelines.single().children[1].width)
    }
}
