/*
 * Loads a FlatBuffers-encoded object in the background and hands it to the surrounding armature
 * task. doStart creates a LoadRunner, attaches a FinishListener bound to that runner and starts
 * it. The runner reads the whole payload from an asset, file or raw resource, builds the object
 * with the factory registered under mpBuilderId, and records either the object or an error. When
 * the runner finishes, the listener either passes the error on or applies the object and completes
 * this task.
 */
package app.fb

import app.config.ResourceIdLocator
import resource.ResourceLocator
import app.config.UrlRequest
import report.ErrorReporter
import app.util.AdsState
import app.util.AppContextHolder
import app.util.Clock
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import rs.core.RsError
import rs.core.formatStackTrace
import rs.core.severe
import rs.core.task.ReloadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import fb.FbArmature2
import rs.lib.mp.fb.FbFactory
import rs.lib.mp.fb.FbRegistry
import rs.lib.mp.fb.MpFbObject

class FbObjectLoadTask(private val resourceLocator: ResourceLocator, mpBuilderId: String): FbArmature2() {
    private val mpBuilderId: String? = mpBuilderId
    private var value: Any? = null
    private var runner: LoadRunner? = null

    override fun doStart() {
        val runner = LoadRunner()
        this.runner = runner
        runner.onFinishCallback = FinishListener(runner)
        runner.start()
    }

    override fun doCancel() {
        val runner = runner
        if (runner != null && runner.isRunning) {
            runner.cancel()
        }
    }

    private lateinit var parser: Parser

    init {
        name = "FbObjectLoadTask, mpResourceId=$mpBuilderId"
    }


    inner class LoadRunner : ReloadTask(Clock.threadController()) {
        var fbObject: MpFbObject? = null

        var result: Any? = null

        override fun doRun() {
            val resourceLocator = resourceLocator
            var inputStream: InputStream? = null
            try {
                inputStream = if (resourceLocator is UrlRequest) {
                    val assets = AppContextHolder.getContext().assets
                    var path = resourceLocator.url
                    var isAsset = !path.contains("://") && !path.startsWith("/")
                    if (!isAsset && path.startsWith("assets://")) {
                        path = path.substring(9)
                        isAsset = true
                    }
                    if (isAsset) {
                        assets.open(path)
                    } else {
                        ErrorReporter.warn("path", path)
                        FileInputStream(File(path))
                    }
                } else if (resourceLocator is ResourceIdLocator) {
                    val resourceId = resourceLocator.resourceId
                    name = "FbObjectLoadTask, resourceId=$resourceId"
                    val resources = resourceLocator.context.resources
                    resources.openRawResource(resourceId)
                } else {
                    // Throws an IllegalStateException, which the catch below turns into a load
                    // error like any other failure here.
                    error("Unexpected input, resourceLocator=$resourceLocator")
                }
                // The whole payload is read until the end of the stream.
                val bytes = inputStream.readBytes()

                if (mpBuilderId == null) {
                    // parser is never assigned, so reading it throws
                    parser
                }
                // An unregistered builder id also ends in the catch block rather than producing a
                // null factory.
                val builder = FbRegistry.instance.factories[mpBuilderId] as FbFactory? ?: error("Required value was null.")
                val byteBuffer = ByteBuffer.wrap(bytes)
                fbObject = builder.create(byteBuffer) as MpFbObject
                // The object and its value are kept on the runner; FinishListener copies them to
                // the outer task only if the runner was not cancelled.
                result = fbObject!!.value
            } catch (e: Exception) {
                // Every exception is logged locally, but ErrorReporter only receives it while
                // AdsState.bannerShown is true.
                if (AdsState.bannerShown) {
                    ErrorReporter.logException(e)
                }
                severe(formatStackTrace(e))
                val loadError = RsError("error", "FBObject load error")
                loadError.setDetails(e.message)
                errorFinish(loadError)
            } finally {
                try {
                    // Closing runs after both success and failure; a failure to close is ignored
                    // so it cannot replace the load result.
                    inputStream?.close()
                } catch (e: IOException) {
                }
            }
        }
    }

    interface Parser {
    }


    inner class FinishListener(private val loadRunner: LoadRunner) : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            // A cancelled runner leaves this task with neither a result nor an error.
            if (loadRunner.isCancelled) return
            val error = loadRunner.error
            if (error != null) {
                errorFinish(error)
                return
            }
            // The object is applied before value is set and done is called, so completion is
            // signalled only after both are in place.
            applyResult(loadRunner.fbObject)
            value = loadRunner.result
            done()
        }
    }

    companion object
}
