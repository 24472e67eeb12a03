/*
 * Checks the vertex data a circle object sends to GL when it renders. A Robolectric shadow
 * replaces VertexBuffer.uploadVertices and records each array passed to it. The test renders a
 * circle of radius 5 on a stage backed by a non-rendering Stage2, then compares the single
 * recorded upload with the quad's corners.
 */
package rs.lib.mp.pixi

import app.gl.VertexBuffer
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CircleObjectTest.VertexUploads::class])
class CircleObjectTest {
    /** The vertex data a mesh hands on to GL. */
    @Implements(VertexBuffer::class)
    class VertexUploads {
        companion object {
            /**
             * Shared by all instances, so it is cleared just before the render; otherwise uploads
             * made while setting up would be counted too.
             */
            val uploads = ArrayList<Any?>()
        }

        @Implementation
        fun uploadVertices(data: Any?, usedElements: Int) {
            uploads.add(data)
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
        VertexUploads.uploads.clear()
        circle.render(renderer, FloatArray(16))
        // the quad's corners
        assertEquals(1, VertexUploads.uploads.size)
        // Radius 5 gives a square from -5 to 5 on each axis, with its four corners as x,y pairs.
        // The tolerance of 0 requires exact floats.
        assertArrayEquals(floatArrayOf(-5f, -5f, 5f, -5f, 5f, 5f, -5f, 5f), VertexUploads.uploads[0] as? FloatArray, 0f)
    }
}
