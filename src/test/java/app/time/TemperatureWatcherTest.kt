package app.time

import org.junit.Assert.assertEquals
import org.junit.Test
import time.TimeUtils

class TemperatureWatcherTest {
    @Test
    fun firesWhenTheMomentMovesToAnotherDayOnlyUntilDisposed() {
        val moment = ForecastState(TimeUtils.makeTime(2026, 6, 1, 10), 0f)
        val watcher = TemperatureWatcher(moment)
        var changes = 0
        watcher.onChange.add { changes++ }
        moment.setLocalTime(moment.localTime + TimeUtils.HOUR)
        assertEquals(0, changes)
        moment.setLocalTime(moment.localTime + TimeUtils.DAY)
        assertEquals(1, changes)
        watcher.dispose()
        moment.setLocalTime(moment.localTime + TimeUtils.DAY)
        assertEquals(1, changes)
    }
}
