package yo.core.options

import app.server.ServerUrlConfig
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher
import rs.core.event.Signal
import rs.core.file.FileLoader
import rs.core.file.FileRef
import rs.core.file.StoragePaths
import rs.core.task.LambdaTask
import rs.core.task.TaskResult
import rs.core.thread.Validator

/**
 * The options store: the option groups under [root], read from one JSON file and saved to it. A
 * group's change invalidates the store; on the next turn of the thread the change is dispatched
 * through [onChange] and, once the options are loaded, the file is saved. save() does both at once.
 */
open class Options {
    /**
     * Loads the file; cleared once it has finished.
     */
    var loadTask: OptionsLoadTask? = OptionsLoadTask()
    var isLoaded = false
    val onChange = Signal()

    /**
     * Each save's task, when it starts.
     */
    val onSaveStart = EventDispatcher<TaskResult>()
    private var isInvalid = false
    private val validator = Validator(::validate, "Options.validate()")

    fun getFilePath(): String = StoragePaths.root + "/" + FILE_NAME

    fun readJson(json: JsonObject?) = root.readJson(json)

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        root.writeJson(map)
        return JsonObject(map)
    }

    fun invalidate() {
        isInvalid = true
        validator.invalidate()
    }

    private fun validate() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch()
        if (isLoaded) write()
    }

    /**
     * Dispatches a pending change and writes the file now.
     */
    fun save() {
        validator.validate()
        write()
    }

    /**
     * Listeners learn the loaded values.
     */
    fun applyLoaded() {
        isInvalid = false
        onChange.dispatch()
    }

    /**
     * On the first launch there is no file yet: the defaults are saved.
     */
    fun updateFirstLaunch() {
        if (!FileRef(getFilePath()).exists()) save()
    }

    /**
     * A yo server picked in the debug menu holds again after a restart.
     */
    fun updateServers() {
        ServerOptions.getYoServer()?.let { ServerUrlConfig.serverName = it }
    }

    /**
     * The previous file stays as ".oldFile" until the new one is written, so a write cut short
     * leaves a copy for OptionsLoadTask to read.
     */
    private fun write() {
        val text = toJson().toString()
        val path = getFilePath()
        val task = LambdaTask {
            val file = FileRef(path)
            val oldFile = FileRef("$path.oldFile")
            if (file.exists()) {
                oldFile.delete()
                file.renameTo(oldFile)
            }
            if (FileLoader.writeBytes(path, text.toByteArray())) oldFile.delete()
        }
        task.onStartSignal.add { onSaveStart.dispatch(it) }
        task.start()
    }

    override fun toString(): String = toJson().toString()

    companion object {
        private const val FILE_NAME = "options.js"

        /**
         * Loads "test_options.js" instead of the user's file.
         */
        @JvmField
        var testMode = false

        /**
         * The option groups; each registers itself or is registered by its model.
         */
        @JvmField
        val root = object : OptionsNode("root") {}

        init {
            root.addChild(WeatherOptions)
            root.addChild(ServerOptions)
            root.addChild(GeoLocationOptions)
            root.addChild(UnitsOptions)
        }
    }
}

typealias CoreOptions = Options

typealias OptionsRoot = Options

typealias OptionsRegistry = Options
