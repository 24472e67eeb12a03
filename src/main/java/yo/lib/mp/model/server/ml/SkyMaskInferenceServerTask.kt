/*
 * Gets a sky mask for a photo from a remote inference server as a LoadTask that runs child tasks
 * added with add(). Given photo bytes, doInit uploads them. Given task params, it goes straight to
 * downloading. Each server response is either an image, which is the mask and is stored in
 * maskByteArray, or a JSON status. A status starts a DelayTask and then a download request, which
 * can return another status, so the cycle repeats until a mask arrives, the server reports
 * failure, or the status limit is passed. When the task finishes, a "done" POST is sent if the
 * upload response gave both server ids.
 */
package yo.lib.mp.model.server.ml

import analytics.Analytics
import kotlinx.serialization.json.JsonElement
import i18n.Localizer
import app.store.CoreModel
import rs.core.RsError
import rs.core.event.ItemSource
import util.json.JsonUtils
import app.http.transfer.CallbackRequestFactory
import rs.core.net.DataProcessor
import app.server.DomainChecker
import rs.core.net.Location2
import app.http.transfer.MultipartUploadTask
import rs.core.p
import rs.core.severe
import rs.core.task.DelayTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.v
import app.server.ServerUrlConfig
import app.util.Clock

/**
 * Gets a sky mask from the inference server: uploads the photo (or starts from the given task params),
 * waits while the server processes it and downloads the mask.
 */
class SkyMaskInferenceServerTask() : LoadTask() {
    private var waitTask: Task2? = null
    private var downloadTask: Location2? = null
    /**
     * The constructors set exactly one of photoBytes and taskParams, and doInit picks the upload
     * or download path by which one is non-null.
     */
    private var photoBytes: ByteArray? = null
    private var taskParams: InferenceTaskParams? = null

    /**
     * Id of the current sky mask inference task on the remote server.
     */
    private var remoteTaskId: String? = null
    /**
     * Filled from the upload response headers, together with remoteTaskId. On the task-params path
     * both stay null, so doFinish sends no done request.
     */
    private var remoteFileId: String? = null

    /**
     * Number of task status responses to mask downloads on the current server task. When it exceeds the limit,
     * the task is considered failed.
     */
    private var maskDownloadWaitResponseCount = 0

    /**
     * Set only when an image response arrives, either from the upload or from a later download.
     */
    var maskByteArray: ByteArray? = null
        private set

    /**
     * Chooses the upload domain and gets the upload results reported.
     */
    private val domainChecker: DomainChecker? = DomainChecker.instance()?.create("SkyMaskInferenceServerTask")

    /**
     * Test properties
     */
    private var testDelayOneTime = false

    //used for mask download error testing
    private var testMaskDownloadErrorCounter = 0
    /**
     * The latest status. submitDownloadMaskTask builds its URL from this status's taskParams, so
     * it must be set before each download is submitted.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set

    /**
     * Set in doInit and used by doFinish to log the total run time.
     */
    private var taskStartTime = 0L

    /**
     * Upload photo for inference.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        taskParams = null
        setName("SkyMaskInferenceServerTask")
    }

    /**
     * Download mask from server with the given task params.
     */
    constructor(taskParams: InferenceTaskParams) : this() {
        photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * For host h, builds serverPrefix + "ml." + h + "/q_sky_mask?cid=" + clientId. The test flag
     * adds "&queued=1".
     */
    private fun composeUploadUrl(host: String): String {
        val config = ServerUrlConfig
        var result: String = config.serverPrefix + "ml." + host + "/q_sky_mask?cid=" + config.clientId
        if (testDelayOneTime) result += "&queued=1"

        return result
    }

    /**
     * Targets ".../q_sky_mask/{remoteTaskId}/{remoteFileId}/done" on CoreModel's current host, not
     * the domainChecker domain, and posts an empty body.
     */
    private fun createDoneTask(): Task2 {
        val config = ServerUrlConfig
        val url = config.serverPrefix + "ml." + CoreModel.getCurrentHost() + "/q_sky_mask/" + remoteTaskId + "/" + remoteFileId + "/done?cid=" + config.clientId
        return CallbackRequestFactory.createPostTask(url, "");
    }

    /**
     * A status takes precedence over mask bytes. The counter is increased before handleTaskStatus
     * so that the limit check includes the response being handled.
     */
    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        v("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        // Null when MaskDownloadProcessor left no result, for example when a JSON body could not
        // be parsed as a status.
        if (result == null) {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        val taskStatus = result.taskStatus
        if (taskStatus != null) {
            maskDownloadWaitResponseCount++
            handleTaskStatus(taskStatus)
            return
        }

        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            // On success no further child task is added, so the wait and download cycle ends here.
            this.maskByteArray = maskBytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }

        errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
    }

    /**
     * checkThread requires the controller thread, which is why this method calls errorFinish
     * rather than errorFinishThreadSafe.
     */
    private fun handleTaskStatus(inferenceTaskStatus: SkyMaskInferenceTaskStatus) {
        Clock.threadController().checkThread()
        v("SkyMaskInferenceServerTask", "handleTaskStatus: status=$inferenceTaskStatus, requestCount=$maskDownloadWaitResponseCount")
        if (inferenceTaskStatus.status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, inferenceTaskStatus.errorCode, null))
            return
        }

        // Each download that returns a status adds one. Responses 1 to 5 each schedule another
        // wait, and the sixth status response fails the task.
        if (maskDownloadWaitResponseCount > 5) {
            InferenceAnalytics.logServerInferenceError("coupons_5")
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        // Stored so the next submitDownloadMaskTask polls with the task and file ids from this
        // status.
        this.inferenceTaskStatus = inferenceTaskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(inferenceTaskStatus.processingTime)
        submitWaitTask(inferenceTaskStatus.processingTime)
    }

    /**
     * The upload itself can return the mask or a first status. A status here does not count toward
     * the download status limit. A result with neither mask nor status is ignored.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        v("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")
        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            this.maskByteArray = maskBytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }

        // The check comes after the mask is stored, so a mask that has already arrived is kept
        // even if the task was cancelled.
        if (isCancelled) return
        val taskStatus = result.taskStatus
        if (taskStatus != null) {
            this.inferenceTaskStatus = taskStatus
            if (taskStatus.status == "failed") {
                errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
                return
            }

            InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
            submitWaitTask(taskStatus.processingTime)
            return
        }
    }

    private fun onUploadPhotoError(upload: MultipartUploadTask) {
        // Called only after upload.error was seen to be non-null.
        val error = checkNotNull(upload.error)
        v("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n$error")
        errorFinishThreadSafe(error)
    }

    private fun onWaitTaskFinish() {
        v("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        // Stops a cancelled task from starting a new download once the delay ends.
        if (isCancelled) return
        submitDownloadMaskTask()
    }

    /**
     * Requests ".../q_sky_mask/{taskId}/{fileId}". MaskDownloadProcessor turns the body into a
     * DownloadMaskResult, and the finish callback passes it on only when the download succeeded.
     * Download errors are only logged by onDownloadError.
     */
    private fun submitDownloadMaskTask() {
        v("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        val taskParams = inferenceTaskStatus?.taskParams ?: error("Required value was null.")
        val url = ServerUrlConfig.serverPrefix + "ml." + CoreModel.getCurrentHost() + "/q_sky_mask" + "/" + taskParams.taskId + "/" + taskParams.fileId
        val task = CallbackRequestFactory.createDownloadTask(url)
        task.userCanRetryAfterError = true
        val dataProcessor = MaskDownloadProcessor(task)
        task.setDataProcessor(dataProcessor)
        task.onErrorSignal.add(::onDownloadError)

        task.onFinishCallbackFun = {
            onDownloadMaskFinished(task, this, dataProcessor, it)
        }

        downloadTask = task
        add(task)

        // Test hook: while the counter is non-zero, each new download is forced to finish with an
        // error.
        if (testMaskDownloadErrorCounter != 0) {
            severe("Test finish download task with error")
            testMaskDownloadErrorCounter--
            task.errorFinish(RsError("error", "Test error"))
        }
    }

    private fun onDownloadMaskFinished(
        task: Location2,
        skyMaskInferenceServerTask: SkyMaskInferenceServerTask,
        dataProcessor: MaskDownloadProcessor,
        e: TaskEvent
    ) {
        // Removing the same bound reference that was added detaches the error listener from this
        // download task.
        task.onErrorSignal.remove(::onDownloadError)
        if (task.isSuccess()) {
            skyMaskInferenceServerTask.handleDownloadMaskResult(dataProcessor.result)
        }
    }

    private fun onDownloadError(e: ItemSource) {
        InferenceAnalytics.logServerInferenceError("downloadMask")
    }

    /**
     * Sends the photo as a multipart form with two blur flags. The host comes from domainChecker
     * when one exists and otherwise from CoreModel.
     */
    private fun submitUploadPhotoTask() {
        v("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        Analytics.logEvent("server_sky_inference_upload", null)
        val host = domainChecker?.currentDomain() ?: CoreModel.getCurrentHost()
        val url: String = composeUploadUrl(host)
        p("Sky mask inference, url=$url")
        val task = CallbackRequestFactory.createUploadTask(url)
        task.userCanRetryAfterError = true

        val formParts: MutableMap<String, Any> = task.formFields()
        formParts["k_blur"] = "1"
        formParts["s_blur"] = "1"
        val photoBytes = photoBytes ?: error("Required value was null.")
        formParts["file"] = MultipartUploadTask.FilePart(
            "photo.jpg",
            "image/jpeg",
            photoBytes
        )

        // Rebuilds the URL before each retry because reported failures may make domainChecker
        // choose another domain.
        fun onBeforeRetry(e: TaskEvent) {
            val retryHost = domainChecker?.currentDomain() ?: CoreModel.getCurrentHost()
            task.url = composeUploadUrl(retryHost)
        }

        fun onUploadError(e: ItemSource) {
            severe("UploadError, error...\n" + task.error)
            domainChecker?.report(false, task.error)
        }

        fun onUploadPhotoFinished(e: TaskEvent) {
            val time = Clock.now()
            InferenceAnalytics.logInferenceExecutionTime("photo upload", time - task.startMs)
            // Reports success or failure to domainChecker so it can pick domains for later
            // uploads.
            domainChecker?.report(task.isSuccess(), task.error)
            task.onErrorSignal.remove(::onUploadError)
            task.onBeforeRetrySignal.remove(::onBeforeRetry)
            // The listeners are removed first, so a cancelled upload still leaves none attached.
            if (task.isCancelled) return

            val headers = task.responseHeaders()
            // The ids are read before the body is checked, so doFinish can send the done request
            // even when the body is an error.
            remoteTaskId = headers?.get(KEY_HEADER_TASK_ID) as String?
            remoteFileId = headers?.get(KEY_HEADER_FILE_ID) as String?

            val responseBytes = task.responseBytes()
            // A missing body with an upload error becomes this task's error. A missing body
            // without any error throws.
            if (responseBytes == null) {
                if (task.error == null) {
                    error("Required value was null.")
                } else {
                    onUploadPhotoError(task)
                    return
                }
            }

            val contentType = task.contentType()
            val result: DownloadMaskResult
            // Content types are matched by substring, so "image/png" or "application/json;
            // charset=utf-8" both match. Any other type throws.
            if (contentType != null && contentType.contains("image")) {
                InferenceAnalytics.logInferenceExecutionTime("mask download", Clock.now() - task.startMs)
                val installTime = task.headers["X-Task-Processing-Time"] as String?
                if (installTime != null) {
                    // A header value that is not numeric is skipped instead of failing the upload.
                    val v = installTime.toLongOrNull()
                    if (v != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", v)
                    }
                }

                result = DownloadMaskResult()
                result.maskBytes = responseBytes;
            } else if (contentType != null && contentType.contains("json")) {
                val json: JsonElement = JsonUtils.parse(responseBytes.decodeToString())
                val taskStatus: SkyMaskInferenceTaskStatus? = SkyMaskInferenceTaskStatus.parseJson(json)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                    // A JSON body that is not a valid status finishes the task with a localized
                    // generic error.
                    errorFinish(RsError("error", Localizer.translate("Error")))
                    return
                }

                result = DownloadMaskResult()
                result.taskStatus = taskStatus
            } else {
                error("Unexpected response type=" + contentType)
            }

            handleUploadPhotoResult(result)
        }

        task.onBeforeRetrySignal.add(::onBeforeRetry)

        task.onErrorSignal.add(::onUploadError)
        task.onFinishCallbackFun = {
            onUploadPhotoFinished(it)
        }
        add(task)
    }

    /**
     * Logs the delay the server requested but waits at most 60000 ms. For example, a requested
     * 90000 ms becomes a 60000 ms wait.
     */
    private fun submitWaitTask(delayInMs: Long) {
        v("SkyMaskInferenceServerTask", "submitWaitTask: $delayInMs (${delayInMs / 1000} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", delayInMs)
        val maxDelayInMs = delayInMs.coerceAtMost(60000L)
        val task: Task2 = DelayTask(maxDelayInMs)
        // once() lets the listener fire a single time for this delay.
        task.onFinishSignal.once { onWaitTaskFinish() }
        waitTask = task
        add(task)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val time = Clock.now()
        InferenceAnalytics.logInferenceExecutionTime("total", time - taskStartTime)
        // The done request is sent whether the task succeeded or failed, as long as both ids are
        // known. It is started directly rather than added, so it is not a child of this task.
        if (remoteTaskId != null && remoteFileId != null) {
            val task = createDoneTask()
            task.start()
        }
    }

    override fun doInit() {
        taskStartTime = Clock.now()

        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else if (taskParams != null) {
            // Wraps the given params in a status so that submitDownloadMaskTask can read them as
            // it would after an upload.
            inferenceTaskStatus = SkyMaskInferenceTaskStatus(1L, checkNotNull(taskParams), null, null)
            submitDownloadMaskTask()
        } else {
            // Reached only through the no-argument constructor, which sets neither field.
            throw Error("Not implemented")
        }
    }

    /**
     * Data processor to process responses from  download mask or GET task status.
     */
    private class MaskDownloadProcessor(
        val task: Location2
    ) : DataProcessor() {

        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            val contentType = task.contentType() ?: error("Required value was null.")
            // Both the content type and the headers must be present, otherwise processing throws.
            val headers = task.responseHeaders() ?: error("Required value was null.")

            if (contentType.contains("image")) {
                val installTime = headers["X-Task-Processing-Time"] as String?
                if (installTime != null) {
                    val v = installTime.toLongOrNull()
                    if (v != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", v)
                    }
                }

                val result = DownloadMaskResult()
                result.maskBytes = data
                this.result = result
                return
            }

            if (contentType.contains("json")) {
                val json: JsonElement = JsonUtils.parse(data.decodeToString())
                val taskStatus: SkyMaskInferenceTaskStatus? = SkyMaskInferenceTaskStatus.parseJson(json)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    // Leaves result null, which handleDownloadMaskResult turns into a mask
                    // download error.
                    return
                }

                val result = DownloadMaskResult()
                result.taskStatus = taskStatus
                this.result = result
                return
            }

            // Content that is neither image nor JSON throws instead of yielding a result.
            error("Unexpected data type: " + contentType)
        }
    }

    companion object {
        /**
         * The header names are read from the upload response to fill remoteTaskId and
         * remoteFileId, and the two error ids are the codes used in this task's RsError values.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
        const val ID_INFERENCE_ERROR = "inferenceError"
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
    }
}
