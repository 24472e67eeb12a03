/*
 * Runs the share flow for the main weather screen. share() either starts a screenshot share
 * straight away or shows a chooser, and each path ends by launching an Android send intent. A
 * screenshot share runs a ShareTask composite that does three things: it renders the GL stage to
 * an image, composes weather text on the GL thread, and optionally fetches a Firebase short link.
 * exportListener then joins the subject, text, link and image into one intent. The fields sharing,
 * progressDialog and task are shared state: beginSharing sets them up, and handleExportError or
 * the dialog's cancel listener clears them, so share() refuses to start while a share is in
 * progress.
 */
package app.navigation

import app.menu2.ActivityResultController
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import config.FeatureFlags
import files.LandscapeFiles
import app.background.AppHost
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import i18n.CalendarNames as DateNames
import i18n.Localizer
import report.ErrorReporter
import app.moment.ModelChangeSet
import rs.core.MpLogger
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.store.CoreModel
import app.store.StoreType
import app.util.Clock
import time.TimeUtils
import units.UnitFormatter
import app.weather3.WeatherText
import app.navigation.BitmapExportTask as ExportScreenshotFileTask
import yo.host.worker.WorkerExecutors
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Keeps the fragment for its whole lifetime and reads the GL view, window model, activity and
 * activity-result controller from it at each step; several entry points assert that they run on
 * the main thread.
 */
class LandscapeShareController(private val fragment: MainFragment) {
    private var progressDialog: AlertDialog? = null
    /**
     * True from beginSharing until handleExportError or cancelListener resets it; share() skips
     * its work while this is set.
     */
    private var sharing = false
    /**
     * Display mode passed to the export task and applied to the screen in paintScreenshotStage;
     * the chooser sets it before startShareTask, otherwise the last value (initially 1) is reused.
     */
    private var shareMode = 1
    /**
     * Holds the ShareTask started last, so that cancelListener can cancel it; nothing clears it
     * when the task finishes.
     */
    private var task: RsTask? = null
    private var pendingFlag = false
    /**
     * Both ShareTask and shareScreenshot export their rendered image to this one cache URL.
     */
    private val screenshotUrl = "cache://yowindow_screenshot.jpg"

    private fun showProgressDialog() {
        // Returns early so repeated calls never stack dialogs; the dialog is cancellable, and
        // cancelling it aborts the running task through cancelListener.
        if (progressDialog != null) return
        val builder = AlertDialog.Builder(requireHostActivity())
        builder.setMessage(Localizer.localize("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        // Clearing the field lets the next showProgressDialog call build a fresh dialog.
        progressDialog = null
    }

    private fun beginSharing() {
        sharing = true
        showProgressDialog()
    }

    /**
     * Option keys choose the action and values are the localized labels; the tapped index maps
     * back through keys because both arrays come from the same map in the same iteration order.
     */
    private fun showShareChooser(options: Map<String, String>) {
        val orientation = fragment.resources.configuration.orientation
        val landscapeInfo = fragment.win.glView.screen.landscapeNest.landscape.requireInfo()
        val landscapeInfoId = checkNotNull(landscapeInfo.id)
        // Local and content-URL landscapes are exported as a file; any other id is shared as a
        // link instead.
        val pictureLandscape = LandscapeInfo.isLocal(landscapeInfoId) || LandscapeInfo.isContentUrl(landscapeInfoId)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localizer.localize("Share"))
        val keys = options.keys.toTypedArray()
        builder.setItems(options.values.toTypedArray()) { _, which ->
            val key = keys[which]
            if ("file" == key) {
                if (pictureLandscape) {
                    showProgressDialog()
                    // This export does not call beginSharing, so only the progress dialog is
                    // shown; on finish the dialog is dismissed and the intent is sent only if the
                    // task produced one.
                    val exportTask = createExportTask(landscapeInfo)
                    exportTask.onFinishSignal.add {
                        dismissProgressDialog()
                        val intent = exportTask.shareIntent
                        if (intent != null) sendFileIntent(intent)
                    }
                    exportTask.start()
                } else {
                    shareLandscapeLink(landscapeInfo)
                }
            } else if ("square" == key) {
                shareMode = 1
                // Uses the same flag-and-orientation test as buildShareOptions; if it fails, mode
                // 1 is kept even though "square" was picked.
                if (FeatureFlags.isSquareAllowed && orientation == 1) {
                    shareMode = 2
                }
                startShareTask()
            } else if ("screenshot" == key) {
                shareMode = 1
                startShareTask()
            }
        }
        builder.show()
    }

    /**
     * Runs when the whole ShareTask finishes: a cancelled task ends silently, an error resets
     * state and shows a toast, and otherwise the text, optional short link and image URI go into
     * one image intent.
     */
    private val exportListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as ShareTask
            if (task.isCancelled) return
            val error = task.error
            handleExportError(error)
            if (error != null) return
            // Throws if the text task finished without setting its text.
            val text = checkNotNull(task.textTask.text)
            val landscapeName = fragment.win.getWindowModel().model.requireMainInfo().getName()
            val subject = Localizer.localize("YoWindow Weather") + ": " + landscapeName
            // The store download URL is the fallback; it is replaced only when a short-link task
            // was added and succeeded. Huawei builds and local landscapes never get such a task,
            // so they always use this URL.
            var shareUrl: String = StoreUtil.getShortDownloadFreeUrl()
            val shortTask = task.shortLinkTask
            if (shortTask != null && shortTask.isSuccess()) {
                shareUrl = checkNotNull(shortTask.url)
            }
            val dialogText = text + "\n" + Localizer.localize("Download YoWindow Weather") + " " + shareUrl
            val fileUrl = task.exportTask.url
            val uri = Uri.parse(checkNotNull(fileUrl))
            sendImageIntent(uri, subject, dialogText)
        }
    }

    /**
     * After cancel(), exportListener returns at its isCancelled check, so nothing is sent once the
     * user dismisses the dialog.
     */
    private val cancelListener = DialogInterface.OnCancelListener {
        task?.cancel()
        dismissProgressDialog()
        sharing = false
    }

    /**
     * Public entry point; a duplicate request while sharing is logged as severe and dropped.
     */
    fun share() {
        Clock.mainThread().assertThread()
        if (sharing) {
            severe("Share requested while sharing, skipped")
            return
        }
        val options = buildShareOptions()
        // Only "screenshot" is always present, so a single option means square and file are both
        // unavailable; the chooser is skipped and the task starts with the current shareMode.
        if (options.size == 1) {
            startShareTask()
            return
        }
        showShareChooser(options)
    }

    /**
     * Shares the landscape as a link instead of a file. For example, a short id abc gives the link
     * base + "/abc/landscape.yla", which is sent in both a plain-text body and an HTML body.
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        Clock.mainThread().assertThread()
        var subject = Localizer.localize("YoWindow Weather") + " | " + Localizer.localize("Landscape")
        val name = info.manifest.name
        // The name is appended only when the manifest has one; otherwise the subject keeps its two
        // localized parts.
        if (name != null) subject = "$subject | $name"
        val landscapeInfoId = checkNotNull(info.id)
        val shortUrl = LandscapeServer.parseShortId(landscapeInfoId)
        val landscapeUrl = LandscapeServer.getLandscapeBaseUrl() + "/" + shortUrl + "/landscape.yla"
        val body = Localizer.localize("YoWindow Weather app required to open the landscape.") + "\n" +
                Localizer.localize("Download YoWindow Weather") + " https://links.example/app\n" +
                Localizer.localize("Landscape file") + " " + landscapeUrl + "\n        \n"
        val htmlBody = (
            "\n            " + Localizer.localize("YoWindow Weather app required to open the landscape.") + "\n" +
                "            <br/><a href=\"https://links.example/app\">" + Localizer.localize("Download YoWindow Weather") + "</a>\n" +
                "            <br/>\n            <br/><a href=\"" + landscapeUrl + "\">" + Localizer.localize("Landscape file") + "</a>\n            "
        ).trimIndent()
        val sendTitle = Localizer.localize("Share")
        val sendIntent = Intent()
        sendIntent.action = "android.intent.action.SEND"
        sendIntent.putExtra("android.intent.extra.SUBJECT", subject)
        sendIntent.putExtra("android.intent.extra.TEXT", body)
        sendIntent.putExtra("android.intent.extra.HTML_TEXT", htmlBody)
        sendIntent.type = "text/plain text/html"
        sendIntent.flags = sendIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val dispatcher = fragment.activityResultController
        // Registers a fresh ShareResultListener before each launch so the fragment is told when
        // the chooser returns a successful result.
        dispatcher.dispatcher.addListener(ShareResultListener(fragment))
        val chooser = Intent.createChooser(sendIntent, sendTitle)
        dispatcher.startFromFragmentDefault(fragment, chooser)
    }

    /**
     * Switches the screen to shareMode, validates it and renders one frame for the export, then
     * sets displayMode back to 0 so the live screen returns to its usual mode; export tasks call
     * this as their paint callback.
     */
    private fun paintScreenshotStage() {
        val hostView = fragment.win.glView
        val landscapeHud = hostView.screen
        landscapeHud.displayMode = shareMode
        landscapeHud.validate()
        hostView.stage.renderer.updateFrame()
        landscapeHud.displayMode = 0
    }

    /**
     * Shares a screenshot with a subject and message supplied by the caller, with no text
     * composition and no short link; the task is not stored in the task field.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task = fragment.win.nativeUi.createExportTask(screenshotUrl, shareMode, this::paintScreenshotStage) as ExportScreenshotFileTask
        task.setForSharing(true)
        // Follows the same cancel, error and success steps as exportListener, but sends the
        // caller's subject and message unchanged.
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val exportTask = event.task as ExportScreenshotFileTask
                if (exportTask.isCancelled) return
                val error = exportTask.error
                handleExportError(error)
                if (error != null) return
                val url = checkNotNull(exportTask.url)
                val uri = Uri.parse(url)
                sendImageIntent(uri, subject, message)
            }
        }
        beginSharing()
        task.start()
    }

    /**
     * Every finished export passes through here, successful or not: the dialog is always dismissed
     * and sharing cleared, and the toast appears only when error is non-null.
     */
    private fun handleExportError(error: RsError?) {
        dismissProgressDialog()
        sharing = false
        if (error == null) return
        Toast.makeText(fragment.activity, Localizer.localize("Error"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Wraps the JPEG URI and text in a chooser, calls onBeforeNativeWindowOpen so the fragment can
     * prepare before the chooser opens, and registers a result listener.
     */
    private fun sendImageIntent(uri: Uri, subject: String, textValue: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, textValue)
        val extras = ArrayList<Intent>()
        val chooser = Intent.createChooser(intent, Localizer.localize("Share"))
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray<Parcelable>())
        p("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val controller = fragment.activityResultController
        controller.dispatcher.addListener(ShareResultListener(fragment))
        controller.startFromFragmentDefault(fragment, chooser)
    }

    /**
     * Checks the landscape on screen again right before launching: it must be a picture and its id
     * must not start with "http", otherwise this throws instead of sending.
     */
    private fun sendFileIntent(intent: Intent) {
        Clock.mainThread().assertThread()
        val mainInfo = fragment.win.glView.screen.landscapeNest.landscape.requireInfo()
        check(mainInfo.manifest.type == "picture") { "Not a picture" }
        val id = checkNotNull(mainInfo.id)
        if (id.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val controller = fragment.activityResultController
        controller.dispatcher.addListener(ShareResultListener(fragment))
        controller.startFromFragmentDefault(fragment, intent)
    }

    fun markPending() {
        pendingFlag = true
    }

    /**
     * Resolves the landscape from the selected location id, not from the one on screen, and throws
     * if the collection has no entry. The task is stored after start() so cancelListener can reach
     * it.
     */
    fun startShareTask() {
        beginSharing()
        val location = AppHost.model.locationManager
        val landscapeInfoId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(location.selectedId)
        val info = LandscapeInfoCollection.getOrNull(landscapeInfoId)
        val shareTask = ShareTask(checkNotNull(info))
        shareTask.onFinishCallback = exportListener
        shareTask.start()
        task = shareTask
    }

    /**
     * A mutable map keeps insertion order, so the chooser lists square, screenshot, file;
     * screenshot is always added, giving one to three entries.
     */
    private fun buildShareOptions(): Map<String, String> {
        val options = mutableMapOf<String, String>()
        val orientation = fragment.resources.configuration.orientation
        if (FeatureFlags.isSquareAllowed && orientation == 1) {
            options["square"] = Localizer.localize("Square")
        }
        options["screenshot"] = Localizer.localize("Screenshot")
        val landscapeHostInfo = fragment.win.glView.screen.landscapeNest.landscape.requireInfo()
        if (landscapeHostInfo.manifest.type == "picture") {
            options["file"] = Localizer.localize("Landscape file")
        }
        return options
    }

    private fun requireHostActivity(): Activity {
        return fragment.requireActivity()
    }

    /**
     * Combines the text, export and optional short-link subtasks. exportTask is created during
     * construction using the shareMode set at that moment, so the mode must be set before the task
     * is built.
     */
    inner class ShareTask(private val info: LandscapeInfo) : CompositeTask() {
        val textTask = ShareTextTask()
        val exportTask = fragment.win.nativeUi.createExportTask(
            screenshotUrl,
            shareMode,
            this@LandscapeShareController::paintScreenshotStage
        ) as ExportScreenshotFileTask
        var shortLinkTask: LandscapeShortLinkTask? = null
            private set

        override fun doInit() {
            add(textTask)
            add(exportTask)
            // Short links are skipped on Huawei store builds and for landscapes that are neither
            // remote nor native; the link task is added with a second argument of true, unlike the
            // other two subtasks.
            if (CoreModel.store != StoreType.HUAWEI) {
                val landscapeInfoId = checkNotNull(info.id)
                if (LandscapeInfo.isRemote(landscapeInfoId) || LandscapeInfo.isNative(landscapeInfoId)) {
                    val linkTask = LandscapeShortLinkTask(info)
                    add(linkTask, true)
                    shortLinkTask = linkTask
                }
            }
        }

        init {
            // Marks the export for sharing, just as shareScreenshot does with its own task.
            exportTask.setForSharing(true)
        }

        /**
         * Reads the window model on the GL thread and builds the text there, then posts back to
         * the main thread to call done(); an isCancelled check at each hop stops a cancelled task
         * from finishing.
         */
        inner class ShareTextTask : RsTask() {
            var text: String? = null

            override fun doStart() {
                val viewState = fragment.win
                viewState.glThreadController.post { onDataReady(viewState.getWindowModel()) }
            }

            private fun onDataReady(y0: app.task2.MomentSession) {
                if (isCancelled) return
                val weather = y0.session
                text = buildShareText(weather)
                Clock.mainThread().post { finishText() }
            }

            private fun finishText() {
                if (isCancelled) return
                done()
            }

            /**
             * Starts from the location name, or an empty string when there is no current info; a
             * live moment keeps only the name. Other moments get a today or tomorrow phrase, or
             * otherwise a month-and-day string that gains a weekday when the GMT time (held in
             * month) falls inside the forecast interval.
             */
            private fun buildShareText(changeSet: ModelChangeSet): String {
                val moment = changeSet.moment
                val location = changeSet.location
                var result = location.currentInfo?.getName() ?: ""

                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        result = Localizer.format("Today in {0} (forecast)", result)
                    } else if (moment.isTomorrow()) {
                        result = Localizer.format("Tomorrow in {0} (forecast)", result)
                    } else {
                        val year = moment.getLocalTime()
                        val month = moment.getGmt()
                        // The code treats getMonth as 1-based, so a value of 1 selects the first
                        // entry of monthNames.
                        val monthName = DateNames.monthNames()[TimeUtils.getMonth(year) - 1]
                        val day = TimeUtils.getDayOfMonth(year)
                        val dateStr = monthName.toString() + " " + day
                        val fh = location.forecastState.forecast.getInterval()
                        // The range check includes both interval ends; a null interval always
                        // takes the plain ", month day" form.
                        if (fh != null && month in fh.start..fh.end) {
                            // Adding one and then subtracting one cancels out, so a getDayOfWeek
                            // result of 0 gives monthNum 1 and index 0 of weekdayNames.
                            val monthNum = TimeUtils.getDayOfWeek(year) + 1
                            val monthFull = DateNames.weekdayNames()[monthNum - 1]
                            result = Localizer.format("Weather forecast for {0} in {1}", "$monthFull ($dateStr)", result)
                        } else {
                            result = "$result, $dateStr"
                        }
                    }
                }

                val weather = changeSet.weather
                // trimIndent drops the leading blank line and the trailing indent, so only one
                // line break is added. For example, a name N with temperature T and description D
                // becomes "N\nT, D"; without a provided description the text is just "N\nT".
                if (weather.hasWeather) {
                    val temperature = weather.temperature
                    var temperatureString = ""
                    if (temperature.isProvided()) {
                        temperatureString += UnitFormatter.format("temperature", temperature.getValue(), true)
                    }
                    result += (
                        "\n\n                " +
                            (if (weather.sky.description.isProvided()) "$temperatureString, ${WeatherText.describeWeather(weather)}" else temperatureString) +
                            "\n                "
                        ).trimIndent()
                }
                return result
            }
        }
    }

    companion object {
        fun createExportTask(landscapeInfo: LandscapeInfo): LandscapeShareTask {
            return LandscapeShareTask(landscapeInfo)
        }

        /**
         * Builds a share intent for the landscape's file-provider URI, using the authority
         * "yo.app.fileprovider".
         */
        fun buildFileUriIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            return LandscapeFiles.createShareIntent(LandscapeFiles.getShareUri(context, landscapeInfo, "yo.app.fileprovider"))
        }

        /**
         * A native id is mapped to its short id under the landscape base URL; any other id is used
         * as the link unchanged. The returned Firebase task completes asynchronously.
         */
        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var linkUrl = landscapeId
            if (LandscapeInfo.isNative(landscapeId)) {
                val shortId = NativeLandscapeIds.findShortId(landscapeId)
                linkUrl = LandscapeServer.getLandscapeBaseUrl() + "/" + shortId
            }
            return FirebaseDynamicLinks
                .getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(linkUrl))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder()
                        .setMinimumVersion(844)
                        .build()
                )
                .setIosParameters(
                    DynamicLink.IosParameters.Builder("com.example.ios").build()
                )
                .buildShortDynamicLink(2)
        }

        /**
         * Runs on MainScope and waits for completion before reading the result. Reading the result
         * of a failed Task throws, and that exception is reported and turned into null.
         */
        fun fetchShortLinkAsync(landscapeId: String): Deferred<Uri?> {
            return MainScope().async {
                // Suspends until the link task reports completion
                val channel = Channel<Unit>(Channel.CONFLATED)
                val task = createShortLink(landscapeId)
                // The listener runs on the worker executor, so trySend is used rather than a
                // suspending send; the channel keeps its signal when the task completes before
                // receive below is waiting.
                task.addOnCompleteListener(WorkerExecutors.executor) {
                    channel.trySend(Unit)
                }
                channel.receive()
                try {
                    task.result?.shortLink
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                    null
                }
            }
        }
    }

    /**
     * The Firebase request starts when this task is constructed; doStart only attaches the
     * completion listener, which is bound to the host activity.
     */
    inner class LandscapeShortLinkTask(private val info: LandscapeInfo) : RsTask() {
        private val landscapeId = checkNotNull(info.id)
        private val linkTask = createShortLink(landscapeId)
        var url: String? = null

        override fun doStart() {
            linkTask.addOnCompleteListener(requireHostActivity()) { task ->
                if (isCancelled) return@addOnCompleteListener
                // A failed link request ends this task with an error; exportListener then reads
                // isSuccess() and falls back to the store URL.
                if (!task.isSuccessful) {
                    errorFinish(RsError("error", Localizer.localize("Error")))
                    return@addOnCompleteListener
                }
                val shortLink = task.result?.shortLink
                if (MpLogger.rd) {
                    task.result?.previewLink
                }
                url = shortLink.toString()
                done()
            }
        }
    }

}

/**
 * Calls back the fragment when the opened native window reports a positive result.
 */
private class ShareResultListener(private val fragment: MainFragment) : EventListener<ActivityResultController.ActivityResult> {
    /**
     * Failed or cancelled results leave the fragment untouched.
     */
    override fun onEvent(value: ActivityResultController.ActivityResult) {
        if (value.success) {
            fragment.onNativeWindowClosed()
        }
    }
}
