/*
 * Loads the options JSON file into CoreModel.options. doInit picks the file and adds a lenient
 * JsonTask as a child. When that child finishes with an object, the store reads it and the
 * onOptionsLoaded hook runs. doFinish then marks the store loaded and applies it whether or not
 * loading succeeded, and logs any failure. doAfterFinish clears store.loadTask.
 */
package yo.core.options

import app.store.CoreModel

import kotlinx.serialization.json.JsonObject

import rs.core.event.ChangeListener
import rs.core.file.FileRef
import rs.core.json.JsonTask
import rs.core.task.LoadTask
import rs.core.task.TaskResult

import report.ErrorReporter

open class OptionsLoadTask : LoadTask() {
    private val store
        get() = CoreModel.options

    private lateinit var jsonLoadTask: JsonTask

    private val jsonLoadListener = object : ChangeListener<JsonObject> {
        override fun onEvent(value: JsonObject) {
            store.readJson(value)
            onOptionsLoaded()
        }
    }

    /**
     * Valid only after doInit has run and the child has parsed an object. Otherwise the lateinit
     * access or checkNotNull throws.
     */
    fun getJson(): JsonObject = checkNotNull(jsonLoadTask.jsonObject)

    override fun doInit() {
        // The local copy lets the finish lambda refer to this task before the field is assigned.
        val jsonLoadTask = JsonTask(pickOptionsFile(store))
        jsonLoadTask.isLenient = true
        jsonLoadTask.onFinishSignal.add { jsonLoadTask.jsonObject?.let(jsonLoadListener::onEvent) }
        this.jsonLoadTask = jsonLoadTask
        add(jsonLoadTask)
    }

    override fun doAfterFinish() {
        // Clears the store's load task once it has finished.
        store.loadTask = null
    }

    override fun doFinish(e: TaskResult) {
        store.isLoaded = true
        store.applyLoaded()
        store.updateFirstLaunch()
        store.updateServers()
        if (!isSuccess()) {
            val log = ErrorReporter
            log.warn("error", "$error")
            log.logException(IllegalStateException("Options read, error"))
        }
    }

    protected open fun onOptionsLoaded() {
    }

    companion object {
        /**
         * Test mode always uses test_options.js. Otherwise the main path P is used when it exists.
         * When P is missing, P.oldFile is read if that file exists, and P itself otherwise.
         */
        private fun pickOptionsFile(options: Options): String {
            var filename = options.getFilePath()
            if (Options.testMode) {
                return "test_options.js"
            }
            var mainFile = FileRef(options.getFilePath())
            if (!mainFile.exists()) {
                var oldFile = FileRef(options.getFilePath() + ".oldFile")
                return (if (oldFile.exists()) oldFile else mainFile).getPath()
            }
            return filename
        }
    }
}
