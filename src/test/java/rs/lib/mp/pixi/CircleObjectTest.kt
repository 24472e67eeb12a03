package rs.lib.mp.pixi

import app.util.AppContextHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import rs.lib.android.RsAndroidNative

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CircleObjectTest.BufferUploads::class])
class CircleObjectTest {
    /** The vertex data handed to GL. */
    @Implements(RsAndroidNative::class)
    class BufferUploads {
        companion object {
            val uploads = ArrayList<Any>()
        }

        @Implementation
        fun glBufferDataF(target: Int, size: Long, data: FloatArray?, usage: Int) {
            uploads.add(data!!.copyOf((size / 4).toInt()))
        }

        @Implementation
        fun glBufferDataS(target: Int, size: Long, data: ShortArray?, usage: Int) {
            uploads.add(data!!.copyOf((size / 2).toInt()))
        }
    }

    @Test
    fun theQuadGoesToGlAsTheFloatsItsAttributeDeclares() {
        // the shader is read from the app's assets
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
        }
        val stage = object : Stage(renderer) {}
        val circle = CircleObject()
        circle.radius = 5f
        stage.addChild(circle)
        BufferUploads.uploads.clear()
        circle.render(renderer, FloatArray(16))
        // the quad's corners, then its indices
        assertEquals(2, BufferUploads.uploads.size)
        assertArrayEquals(floatArrayOf(-5f, -5f, 5f, -5f, 5f, 5f, -5f, 5f), BufferUploads.uploads[0] as? FloatArray, 0f)
    }
}
