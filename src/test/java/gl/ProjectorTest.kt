package gl

import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectorTest {
    /** A 90 degree view 800 px high puts the screen plane 400 px from the eye: x 400 at depth 800 is world x 800. */
    @Test
    fun focalFollowsFieldOfViewAndViewHeight() {
        val projector = Projector()
        projector.setFieldOfView(90f)
        projector.setViewHeight(800)
        assertEquals(400f, projector.focal, 0.01f)
        assertEquals(800f, projector.toWorldX(400f, 800f), 0.01f)
    }
}
