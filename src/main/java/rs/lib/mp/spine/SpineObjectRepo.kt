/*
 * Keeps, for each Spine data hash, a registration count and the task that owns the loaded data.
 * SpineObjectLoadTask calls findTask before addTask to decide whether to load or to reuse, and
 * calls removeTask when its load fails. At shutdown, dispose reports entries whose count is not
 * zero and frees the texture of each owner that succeeded.
 */
package rs.lib.mp.spine

import report.ErrorReporter
import rs.core.p

class SpineObjectRepo {
    /**
     * Each value pair holds the registration count and the owner task.
     */
    private var loadTasks = mutableMapOf<UInt, Pair<Int, SpineObjectLoadTask>>()

    /**
     * Only successful owners have a loaded texture to dispose.
     */
    private fun disposeMasterTask(task: SpineObjectLoadTask ) {
        if (task.isSuccess()) {
            checkNotNull(task.textureTask.texture).dispose()
        }
    }

    /**
     * A repeat registration raises the count but keeps the first task as owner, unless that task
     * was cancelled: the new task then loads the data again and owns it.
     */
    fun addTask(hash: UInt, task: SpineObjectLoadTask) {
        p("SpineObjectRepo.addTask(), hash=${hash}, task.folder=${task.folder}")
        val p: Pair<Int, SpineObjectLoadTask>? = loadTasks[hash]
        if (p != null) {
            loadTasks[hash] = Pair(p.first + 1, if (p.second.isCancelled) task else p.second)
        }
        else {
            loadTasks[hash] = Pair(1, task)
        }
    }

    fun dispose() {
        for (entry in loadTasks) {
            val i = entry.key
            val counter = entry.value.first
            val task = entry.value.second
            // A nonzero count means some registrations were not matched by removeTask; it is
            // logged, but the owner's texture is disposed anyway.
            if (counter != 0) {
                val log = ErrorReporter.log
                log.putLong("hash", i.toLong())
                log.putString("task.folder", task.folder)
                log.putString("texturePath", task.texturePath)
                log.putString("skelPaths", task.skelPaths.joinToString())
                log.logError("counter is not 0")
            }
            disposeMasterTask(task)
        }
    }

    fun findTask(hash: UInt): SpineObjectLoadTask? {
        val p: Pair<Int,SpineObjectLoadTask>? = loadTasks[hash]
        return p?.second
    }

    /**
     * With DISPOSE_LAST_TASK false, the entry is never removed: two adds give (2, A), two removes
     * leave (0, A), and a third remove raises an error because the count is already 0.
     */
    fun removeTask(hash: UInt) {
        val p = loadTasks[hash]
        val hashText = hash.toString()
        val folder = p?.second?.folder
        val skelPaths = p?.second?.skelPaths?.joinToString()
        p("SpineObjectRepo.removeTask(), hash=${hashText}" +
                ", task.folder=${folder}, skelPaths==${skelPaths}")
        if (p == null) return
        if (DISPOSE_LAST_TASK) {
            if (p.first == 1) {
                disposeMasterTask(p.second)
                loadTasks.remove(hash)
                return
            }
            if (p.first <= 1) {
                error("unexpected p.first=${p.first}")
            }
        }
        if (p.first <= 0) {
            error("unexpected counter=${p.first}")
        }
        val p1 = Pair(p.first - 1, p.second)
        loadTasks[hash] = p1
    }

    companion object {
        val DISPOSE_LAST_TASK = false
    }
}
