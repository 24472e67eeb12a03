/*
 * Runs two checks on the scroll panel. First, a drag on its content locks the stage's scrolling
 * for as long as the drag lasts, and either the release or disposing the panel clears the lock.
 * Second, a top index is turned into a scroll position, clamped on the last page, where the end
 * offset is applied.
 */
package app.ui.control

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.util.AppContextHolder
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2

@RunWith(RobolectricTestRunner::class)
class ScrollPanelTest {
    /**
     * Makes a single-pointer event at the given x and y = 5. Only x changes between events, so
     * each drag runs along the x axis.
     */
    private fun event(action: Int, x: Float) = object : PointerEvent(action, x, 5f, 0L) {
        override fun getPointerX(index: Int) = x
        override fun getPointerY(index: Int) = y
        override fun getPointerId(index: Int) = 0
        override fun getPointerCount() = 1
        override fun getActionIndex() = 0
        override fun getPointerType(pointerId: Int) = 0
    }

    @Test
    fun aDragLocksTheStageScrollUntilItEnds() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable: Boolean get() = false
        }
        val stage = object : Stage(renderer) {}
        val content = DisplayObjectContainer()
        stage.addChild(content)
        val panel = ScrollPanel(content)
        panel.setContent(content)
        // The lock is read from the stage's event dispatcher, the shared flag the panel sets while
        // it drags.
        val lock = stage.eventDispatcher.getScrollLockProperty()
        content.onMotion.dispatch(event(0, 200f))
        content.onMotion.dispatch(event(2, 100f))
        content.onMotion.dispatch(event(1, 100f))
        // A drag from x = 200 to 100 followed by a release leaves the lock cleared.
        assertEquals(false, lock.value)
        content.onMotion.dispatch(event(0, 200f))
        content.onMotion.dispatch(event(2, 100f))
        // The same drag without a release keeps the lock set.
        assertEquals(true, lock.value)
        panel.dispose()
        // Disposing the panel in the middle of a drag clears the lock too.
        assertEquals(false, lock.value)
    }

    @Test
    fun aMidListTopIndexAfterTheLastPageTakesNoEndOffset() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val panel = ScrollPanel(DisplayObjectContainer())
        // Ten items, pages of three and cells of 100 give a largest top index of 10 − 3 = 7.
        panel.setItemCount(10)
        panel.pageSize = 3
        panel.setCellSize(100f)
        panel.setEndOffset(40f)
        // the last page: the index is clamped to 7 and the end offset added
        panel.setTopIndex(9)
        // The position is minus the index times the cell size, −7 × 100 = −700, plus the 40 end
        // offset.
        assertEquals(-700f + 40f, panel.getPosition())
        panel.setTopIndex(4)
        // Index 4 is not on the last page, so it gives −4 × 100 = −400 with no offset.
        assertEquals(-400f, panel.getPosition())
    }
}
