/*
 * Reference-counted cache of decoded PixelBitmaps, keyed by file path or by "res:<id>" for raw
 * resources. Callers request a key before starting a BitmapLoadTask for it and release it once per
 * request. The task registers itself through onLoadTaskStart and hands over its bitmap through
 * onLoadTaskFinish. When a key's count reaches zero the entry is removed, its bitmap cleared and
 * an in-flight task cancelled. Every method except keyForResource asserts it runs on the thread
 * controller's thread.
 */
package app.bitmap2

import report.ErrorReporter
import app.util.Clock
import image.bitmap2.PixelBitmap
import java.util.LinkedHashMap
import rs.core.logInfo
import rs.core.severe

object BitmapManager {
    /**
     * LinkedHashMap keeps keys in first-request order, which is the order dumpState prints.
     */
    private val bitmapItems = LinkedHashMap<String, BitmapEntry>()
    var debugEnabled: Boolean = false
        private set

    @JvmStatic
    fun dumpState(): String {
        Clock.threadController().assertThread()
        val buffer = StringBuilder()
        for (e in bitmapItems.entries) {
            val bitmapItem = e.value
            val key = e.key
            val count  = bitmapItem.requestCount
            buffer.append("" + key + "(" + count + ") ")
        }
        return buffer.toString()
    }

    @JvmStatic
    fun hasBitmaps(): Boolean {
        Clock.threadController().assertThread()
        return bitmapItems.isNotEmpty()
    }

    /**
     * Two requests give count 2: the first release leaves 1 and keeps the bitmap; the second drops
     * to 0, clears the bitmap and removes the entry. Unknown keys and counts below 1 are logged
     * and ignored, so an extra release never drives the count negative.
     */
    private fun releaseByKey(injectedKey: String) {
        Clock.threadController().assertThread()
        val item = bitmapItems[injectedKey]

        if (item == null) {
            severe("item is null, key=" + injectedKey)
            return
        }
        if (item.requestCount < 1) {
            severe("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount+ ", key=" + injectedKey)
            return
        }

        item.requestCount -= 1
        val bitmap = item.bitmap
        val taskCopy = item.task
        if (debugEnabled) {
            logInfo("releaseBitmap(), key=" + injectedKey + ", counter=" + item.requestCount + ", item.task=" + taskCopy + ", item.bitmap=" + bitmap)
        }
        if (item.requestCount == 0) {
            if (taskCopy != null) {
                logInfo("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=" + injectedKey)
                // The cancel is posted, and isRunning is checked only when the block runs; a
                // cancelled task clears its own bitmap in onLoadFinish.
                Clock.threadController().post {
                    logInfo("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + injectedKey + ", task.isRunning()=" + taskCopy.isRunning)
                    if (taskCopy.isRunning) {
                        taskCopy.cancel()
                    }
                }
            }
            if (bitmap != null) {
                bitmap.clear()
                if (BitmapManager.debugEnabled) {
                    logInfo("bitmap released " + bitmap.width + "x" + bitmap.height
                            + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000
                            + " MB" + ", key=" + injectedKey)
                }
                item.bitmap = null
            }
            // With the entry gone, a task that still finishes finds no item in onLoadTaskFinish
            // and clears its bitmap there.
            bitmapItems.remove(injectedKey)
        }
    }

    /**
     * Returns the task still loading for the key; null when there is no entry or loading has
     * ended.
     */
    fun getTaskByResource(resourceId: Int): BitmapLoadTask? {
        Clock.threadController().assertThread()
        val key = keyForResource(resourceId)
        val item = bitmapItems[key] ?: return null
        return item.task
    }

    fun getTaskByPath(path: String): BitmapLoadTask? {
        Clock.threadController().assertThread()
        val item = bitmapItems[path] ?: return null
        return item.task
    }

    /**
     * Null for unknown keys and for entries still loading. Unlike getBitmapByPath, a stored bitmap
     * that has already been cleared makes this throw.
     */
    fun getBitmapByResource(resourceId: Int): PixelBitmap? {
        Clock.threadController().assertThread()
        val key = keyForResource(resourceId)
        var b: PixelBitmap?
        val item = bitmapItems[key] ?: return null
        b = item.bitmap
        if (b != null && b.isEmpty()) {
            ErrorReporter.put("key", key)
            throw IllegalStateException("bitmap released")
        }
        return item.bitmap
    }

    fun getBitmapByPath(path: String): PixelBitmap? {
        Clock.threadController().assertThread()
        val item = bitmapItems[path] ?: return null
        return item.bitmap
    }

    /**
     * Cancelled or failed tasks are only detached, and only when they are the task stored on the
     * entry, so another task registered for the key keeps its slot. A successful bitmap is stored
     * while requests remain, and cleared when the entry is gone or its count is zero.
     */
    internal fun onLoadTaskFinish(task: BitmapLoadTask) {
        Clock.threadController().assertThread()
        val key = task.key
        if (debugEnabled) {
            logInfo("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled)
        }
        val item = bitmapItems[key]
        val loadedBitmap = task.bitmap
        if (task.isCancelled || task.error != null) {
            if (item != null && item.task === task) {
                item.task = null
            }
            return
        }
        if (loadedBitmap == null) {
            ErrorReporter.put("key", key)
            ErrorReporter.logException(IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"))
            return
        }
        if (loadedBitmap.isEmpty()) {
            ErrorReporter.put("key", key)
            throw IllegalStateException("bitmap is released")
        }
        if (item == null) {
            // bitmap was released before the task finished
            loadedBitmap.clear()
            return
        }
        item.task = null
        if (item.requestCount == 0) {
            loadedBitmap.clear()
            if (debugEnabled) {
                val bitmap = item.bitmap ?: error("Required value was null.")
                logInfo("bitmap released " + bitmap.width + "x" + bitmap.height
                        + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB"
                        + ", key=" + key)
            }
            bitmapItems.remove(key)
        } else {
            item.bitmap = loadedBitmap
        }
    }

    /**
     * Overwrites any task already stored for the key.
     */
    internal fun onLoadTaskStart(task: BitmapLoadTask) {
        Clock.threadController().assertThread()
        val key = task.key
        if (debugEnabled) {
            logInfo("BitmapManager.onLoadTaskStart(), key=" + key)
        }
        // requestBitmapByResource or requestBitmapByPath must run before the task starts, or this throws.
        val item = bitmapItems[key] ?: error("Required value was null.")
        item.task = task
    }

    fun releaseBitmapByResource(resourceId: Int) {
        Clock.threadController().assertThread()
        val key = keyForResource(resourceId)
        releaseByKey(key)
    }

    fun releaseBitmapByPath(path: String) {
        Clock.threadController().assertThread()
        val key = path
        releaseByKey(key)
    }

    /**
     * Creates the entry on first request and increments its count; requesting does not start a
     * load, which callers do with a BitmapLoadTask.
     */
    fun requestBitmapByResource(resourceId: Int) {
        Clock.threadController().assertThread()
        val key = keyForResource(resourceId)
        var item = bitmapItems[key]
        if (item == null) {
            item = BitmapEntry()
            bitmapItems[key] = item
        }
        item.requestCount++
        if (debugEnabled) {
            logInfo("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount)
        }
    }

    /**
     * The key is the path string as given, so one file under two spellings gets two entries.
     */
    fun requestBitmapByPath(path: String) {
        Clock.threadController().assertThread()
        val key = path
        var item = bitmapItems[key]
        if (item == null) {
            item = BitmapEntry()
            bitmapItems[key] = item
        }
        item.requestCount++
        if (debugEnabled) {
            logInfo("requestBitmap(), path=" + path + ", counter=" + item.requestCount)
        }
    }

    /**
     * e.g. resource id 42 gives "res:42"; BitmapLoadTask.key uses the same form.
     */
    @JvmStatic
    fun keyForResource(resourceId: Int): String {
        return "res:" + resourceId
    }

    /**
     * One per key: requestCount counts outstanding requests, task is set while loading, and bitmap
     * is set once loaded.
     */
    private class BitmapEntry {
        var task: BitmapLoadTask? = null
        var bitmap: PixelBitmap? = null
        var requestCount: Int = 0
    }
}
