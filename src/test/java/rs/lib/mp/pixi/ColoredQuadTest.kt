/*
 * Checks that a coloured quad's colour uniform carries its parent's alpha. A shadow of
 * ShaderProgram.setVec4Uniform keeps the last array it is given. The test renders a quad inside a
 * container of alpha 0.5 on a stage, then reads that array's fourth component.
 */
package rs.lib.mp.pixi

import app.gl.ShaderProgram
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ColoredQuadTest.ColorUniform::class])
class ColoredQuadTest {
    /** The colour a shader is handed. */
    @Implements(ShaderProgram::class)
    class ColorUniform {
        companion object {
            /**
             * Holds only the latest array, whatever the uniform's name, so any later vec4 uniform
             * set during the same render would replace it.
             */
            var col: FloatArray? = null
        }

        @Implementation
        fun setVec4Uniform(name: String, data: FloatArray, count: Int) {
            col = data
        }
    }

    @Test
    fun aQuadInAHalfTransparentParentDrawsHalfTransparent() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
        }
        val stage = object : Stage(renderer) {}
        val parent = DisplayObjectContainer()
        parent.alpha = 0.5f
        stage.addChild(parent)
        val quad = ColoredQuad()
        quad.end = app.geometry.Vec2(10f, 0f)
        parent.addChild(quad)
        quad.render(renderer, FloatArray(16))
        // Index 3 of the vec4 is read as alpha and must equal the parent's 0.5 exactly.
        assertEquals(0.5f, ColorUniform.col!![3], 0f)
    }
}
