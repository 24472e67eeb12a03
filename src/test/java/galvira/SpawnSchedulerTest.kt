package galvira

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timer.FrameTimer

@RunWith(RobolectricTestRunner::class)
class SpawnSchedulerTest {
    @Test
    fun theDelayACountChangeStartsRunsOutThroughTheFramesUpdates() {
        val frames = FrameTimer()
        val spawner = SpawnScheduler(frames)
        var spawns = 0
        spawner.changed.add { spawns++ }
        spawner.interval = 500
        spawner.setTargetCount(3)
        spawner.setCurrentCount(1)
        // the street's update on each frame, as ManPopulator and CarManager call it
        repeat(20) {
            spawner.update()
            frames.update(33)
        }
        assertEquals(1, spawns) // 660 ms: one delay of 500 ms has run out
    }
}
