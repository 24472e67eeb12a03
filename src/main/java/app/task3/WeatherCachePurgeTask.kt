/*
 * Reload task that deletes weather cache .json files older than seven days from the weather
 * directory.
 */
package app.task3

import app.util.Clock
import app.weather3.WeatherManager
import rs.core.d
import rs.core.p
import rs.core.task.ReloadTask
import java.io.File

class WeatherCachePurgeTask : ReloadTask(Clock.threadController()) {
    companion object {
        private fun isJsonFile(file: File) = file.name.endsWith(".json")
    }

    override fun doRun() {
        d("WeatherCachePurgeTask", "doRun")
        val dir = File(WeatherManager.weatherDir)
        if (!dir.exists()) return
        val list = dir.listFiles { file -> isJsonFile(file) }
        if (list != null) {
            p("WeatherCachePurgeTask", "run: ${list.size} files found")
            for (f in list) {
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, measured from each file's
                // last-modified time. A missing directory or a failed listing skips the whole
                // pass.
                if (System.currentTimeMillis() - f.lastModified() > 7 * 24 * 60 * 60 * 1000L ) {
                    f.delete()
                    p("WeatherCachePurgeTask", "run: removing " + f.name)
                }
            }
        }
    }
}
