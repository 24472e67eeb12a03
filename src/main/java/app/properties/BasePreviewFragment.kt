/*
 * Shows an edited photo in front of a GL-rendered landscape, in one of four modes: plain preview
 * with time-of-day scrolling, horizon-level editing, pan-and-crop, and sky-edge blur.
 * onViewCreated calls initViews, which creates the GlView and a LoadTask group holding a surface
 * task and a bitmap task. Surface creation starts a chain: the location is selected, then the
 * moment model is built, and then the surface task is finished. onPreviewReady finishes the bitmap
 * task. When the group finishes, the landscape nest is built on the GL thread and the horizon is
 * applied. The flags destroyed, viewReady, stageLoaded and horizonPending decide which of these
 * asynchronous callbacks may still act.
 */
package app.properties

import analytics.Analytics
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.LightingColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import bitmap.transform.BitmapTransform
import app.util.AppContextHolder
import app.util.BuildFlags
import app.util.Clock
import config.FeatureFlags as DeviceProfile
import app.eraser.EraserTool
import ext.consumeSystemWindowInsetsCompat
import ext.doOnLayout
import ext.getSystemGestureInsetsCompat
import ext.isVisible
import app.android.ext.setVisibleOrGone
import gl.GlView
import horizon.HorizonLevelTask
import host.ModelHost
import i18n.Localizer as Texts
import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.location.LocationManager
import app.location.LocationSelector
import app.logging2.AuthorLogger
import mask.MaskProcessor
import model.AppModel
import app.moment.ModelChangeSet
import photo2.PhotoData
import app.scene.registry.SceneRegistrar
import rs.core.MpLogger
import rs.core.logDebug
import rs.core.task.LoadTask
import rs.core.task.ManualTask as ShowcaseItemSource
import rs.core.task.Task2
import rs.core.task.TaskEvent
import runtime.AppRuntime
import app.event.AndroidSoundManager
import splash.SplashAnimator
import thread.AbstractGLThreadController
import app.thunder.LandscapeContext
import time.TimeUtils
import yo.app.R
import yo.skyeraser.ui.view.PreviewPhotoView

/**
 * Subclasses pass a name to the base fragment. The class listens to PreviewPhotoView so that
 * dragging the horizon line is saved and redrawn.
 */
abstract class BasePreviewFragment protected constructor(name: String) : BasePhotoFragment(name),
    PreviewPhotoView.OnHorizonLevelChangeListener {
    /**
     * The touch area view. On Q and above it receives the window insets, and in preview and blur
     * modes it receives the touches that drive time scrolling.
     */
    private var insetsView: View? = null
    /**
     * initViews reads this, so its value when the view is created decides the layout, the margins
     * and which listeners are installed.
     */
    var mode: Mode = Mode.MODE_PREVIEW
    /**
     * Created in onViewCreated and released in onDestroyView. createPreviewBitmap throws if it is
     * still null.
     */
    private var maskProcessor: MaskProcessor? = null
    /**
     * The composed bitmap shown in previewView. onPreviewReady recycles it when a different bitmap
     * replaces it, and recycleResources recycles it and clears this field.
     */
    var previewBitmap: Bitmap? = null
    protected lateinit var landscapeNest: LandscapeView3
    private lateinit var momentModel: ModelChangeSet
    private lateinit var location: LocationSelector
    private lateinit var landscapeContext: LandscapeContext
    /**
     * Non-null only while a HorizonLevelTask is running. loadHorizonLevel refuses to start a
     * second one.
     */
    private var horizonLoadTask: Task2? = null
    /**
     * The group task whose finish callback builds the landscape nest.
     */
    private var loadTasks: LoadTask? = null
    /**
     * Marked done only after the moment model is set up, so the group cannot finish before
     * createLandscapeNest has a moment model to use.
     */
    private var surfaceTask: ShowcaseItemSource? = null
    /**
     * Marked done by the first onPreviewReady call, so the group also waits for a preview bitmap.
     */
    private var bitmapLoadTask: ShowcaseItemSource? = null
    /**
     * Set by createLandscapeNest. Until then updateSkyHorizon only logs and does nothing else.
     */
    private var stageLoaded = false
    /**
     * True while automatic horizon detection is running. While it is true, onPreloadFinished does
     * not hide the progress indicator in horizon-level and blur modes.
     */
    private var horizonPending = false
    private lateinit var previewView: PreviewPhotoView
    /**
     * A menu resource chosen by mode and photo state. Zero makes onCreateOptionsMenu inflate the
     * empty menu.
     */
    private var menuRes = 0
    /**
     * Set when leaving an existing photo with unsaved preview changes. onExit then cancels editing
     * instead of completing it.
     */
    private var backRequested = false
    private var blurParams: MaskBlurParams? = null
    private lateinit var splashView: View
    /**
     * Set as the last step of createLandscapeNest. Scrolling, and hiding the progress indicator
     * from the horizon callbacks, wait for it.
     */
    private var viewReady = false
    /**
     * Set by finishEditing so that onExit in crop mode completes editing even when nothing was
     * edited.
     */
    private var cropDone = false
    /**
     * Checked by the asynchronous callbacks so that they stop after onDestroyView.
     */
    private var destroyed = false
    private var gestureDetector: GestureDetector? = null

    // hour of day selected by scrolling
    private var horizonValue = -1f

    // pixels per hour of scrolling
    private var scrollUnit = 0f
    private var cropButton: Button? = null
    private lateinit var glView: GlView

    /**
     * Runs on the GL renderer thread, posted by horizonTaskListener. The nest is always created
     * here. Hiding progress is skipped in horizon-level and blur modes while there is no bitmap or
     * horizon detection is pending; onPreviewReady or onHorizonLevelLoaded hides it later.
     */
    private fun onPreloadFinished() {
        AuthorLogger.debug(logTag, "glOnPreloadFinish")
        createLandscapeNest()
        if (mode != Mode.MODE_PREVIEW && mode != Mode.MODE_CROP && (previewBitmap == null || horizonPending)) {
            return
        }
        AppRuntime.instance.getMainThreadController().post { finishPreload() }
    }

    /**
     * Runs on the main thread. When no preview bitmap exists outside crop mode, the eraser host is
     * closed, unless the fragment is already detached. Otherwise the splash is hidden.
     */
    private fun finishPreload() {
        hideProgress()
        if (previewBitmap == null && mode != Mode.MODE_CROP) {
            if (isDetached) {
                return
            }
            eraserHost.close()
            return
        }
        hideSplashIfLoaded()
    }

    /**
     * In crop mode this always finishes. Otherwise a new photo whose default view wants sky moves
     * on to the next editor, and every other case finishes.
     */
    private fun onNextPressed() {
        val data = photoData ?: return
        if (mode == Mode.MODE_CROP) {
            finishEditing()
            return
        }
        val i = data.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val lvm = i.manifest.defaultView
        if (data.isNewPhoto() && lvm.wantSky) {
            openNextEditor()
            return
        }
        finishEditing()
    }

    /**
     * Maps the photo's bounds into view coordinates and sizes the GL view to match. By default it
     * covers the whole view. When the photo is narrower than the preview, it shrinks to the
     * photo's rectangle and is centred horizontally; for example, a preview 1000 wide and a photo
     * rect 600 wide give translationX (1000 - 600) / 2 = 200.
     */
    private fun updatePreviewLayout() {
        // The view has not been laid out yet, so there is nothing to map.
        if (previewView.width == 0) {
            return
        }
        val photo = previewView.photo ?: return
        val photoRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        previewView.photoToView.mapRect(photoRect)
        val lp = glView.layoutParams
        val view = view ?: return
        val photoContainer = view.findViewById<View>(editor.R.id.photo_container) as ViewGroup
        // Opaque black (ARGB 0xFF000000) behind the photo.
        photoContainer.setBackgroundColor(-0x1000000)
        lp.height = view.height
        lp.width = view.width
        glView.translationY = 0f
        glView.translationX = 0f
        val previewLp = previewView.layoutParams
        if (previewLp is ViewGroup.MarginLayoutParams && lp is ViewGroup.MarginLayoutParams) {
            lp.leftMargin = previewLp.leftMargin
            lp.rightMargin = previewLp.rightMargin
        }
        if (photoRect.width() < previewView.width) {
            lp.height = photoRect.height().toInt()
            lp.width = photoRect.width().toInt()
            glView.translationX = (previewView.width - photoRect.width().toInt()) / 2f
            glView.translationY = 0f
        }
        glView.layoutParams = lp
        // The photo moved, so the horizon, the guide and the drag threshold, all kept in view
        // coordinates, must be recomputed.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            updateGuideLayout()
            updateHorizonThreshold()
        }
    }

    private fun hideSplashIfLoaded() {
        if (!splashView.isVisible) return
        SplashAnimator.hide(splashView)
    }

    /**
     * Builds the GL view and the load tasks. The group is stored in the field and started only
     * after both subtasks have been added and the finish callback has been set.
     */
    private fun initViews(view: View) {
        stageLoaded = false
        splashView = view.findViewById(R.id.splash)
        AuthorLogger.debug(logTag, "init: mode=$mode")
        val context = AppContextHolder.getContext()
        val loadTasks = LoadTask()
        glView = GlView(context)
        // The surface callback starts the location → moment model chain that eventually finishes
        // surfaceTask.
        glView.onSurfaceCreated.add(surfaceCallback)
        val photoContainer = view.findViewById<View>(editor.R.id.photo_container) as ViewGroup
        if (mode == Mode.MODE_CROP) {
            // Crop mode insets the photo by 5 mm on three sides. The bottom margin leaves room for
            // one button height plus two standard margins.
            val margin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, view.context.resources.displayMetrics).toInt()
            val layoutParams = photoContainer.layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin = margin
            layoutParams.rightMargin = margin
            layoutParams.topMargin = margin
            val caption = this.resources.getDimensionPixelSize(editor.R.dimen.button_height)
            val bottomButton = this.resources.getDimensionPixelSize(editor.R.dimen.margin)
            layoutParams.bottomMargin = caption + bottomButton * 2
            photoContainer.layoutParams = layoutParams
        }
        photoContainer.addView(glView)
        val surfaceTask = ShowcaseItemSource()
        loadTasks.add(surfaceTask)
        this.surfaceTask = surfaceTask
        insetsView = view.findViewById(editor.R.id.touch_area)
        previewView = view.findViewById<View>(editor.R.id.preview_photo) as PreviewPhotoView
        // System gesture insets exist only on Q and above. They are passed to previewView so that
        // its edge handles can avoid the gesture areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insetsView?.setOnApplyWindowInsetsListener { _: View, insets: WindowInsets ->
                val gestureInsets = getSystemGestureInsetsCompat(insets)
                previewView.setInsets(gestureInsets)
                consumeSystemWindowInsetsCompat(insets)
            }
        }
        val bitmapLoadTask = ShowcaseItemSource()
        this.bitmapLoadTask = bitmapLoadTask
        bitmapLoadTask.setName("bitmapLoadTask")
        loadTasks.add(bitmapLoadTask)
        bitmapLoadTask.start()
        // A bitmap supplied before the view existed is shown at once, which also finishes
        // bitmapLoadTask.
        if (mode == Mode.MODE_PREVIEW) {
            val bitmap = previewBitmap
            if (bitmap != null) {
                onPreviewReady(bitmap)
            }
        }
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(context, scrollListener)
            insetsView?.setOnTouchListener(touchListener)
            val cardView = view.findViewById<View>(R.id.card_view) as ViewGroup
            val layoutParams = cardView.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                val p = layoutParams
                // Only the bottom margin is cleared; the other three are kept.
                p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, 0)
                cardView.layoutParams = layoutParams
            }
        }
        this.loadTasks = loadTasks
        loadTasks.onFinishCallback = horizonTaskListener
        loadTasks.start()
        updateHorizonButton()
    }

    /**
     * Skipped while the stage has zero width. It is called once at nest creation and again on each
     * stage resize.
     */
    private fun updateGlViewport() {
        val stage = glView.renderer.stage
        if (stage.getWidth() == 0) return
        landscapeNest.setViewport(0f, 0f, stage.getWidth().toFloat(), stage.getHeight().toFloat())
    }

    /**
     * The offset is measured from the GL view's top. Modes other than preview and horizon-level
     * get -1 from horizonOffset, and translationY is set to 0 in updatePreviewLayout, so the
     * offset is -1 and nothing is applied. The landscape is changed only on its own thread, so
     * calls from other threads are posted there.
     */
    private fun applyHorizonLevel() {
        val offsetY = horizonOffset - glView.translationY.toInt()
        if (offsetY < 0) {
            return
        }
        val landscape = landscapeNest.landscape
        if (!landscapeNest.threadController.isCurrentThread()) {
            landscapeNest.threadController.post { applyHorizonToLandscape(landscape, offsetY) }
            return
        }
        applyHorizonToLandscape(landscape, offsetY)
    }

    /**
     * Starts detection of the horizon line from the photo, with progress shown. check throws if a
     * detection task is already running.
     */
    private fun loadHorizonLevel() {
        AuthorLogger.trace(logTag, "loadHorizonLevel:")
        check(horizonLoadTask == null)
        showProgress()
        val photoData = photoDataHolder.photoData
        val task: Task2 = HorizonLevelTask(photoData)
        // once attaches the listener for a single finish event.
        task.onFinishSignal.once { onHorizonLevelLoaded(it) }
        horizonLoadTask = task
        task.start()
    }

    /**
     * The manifest stores the level in photo pixels, and the preview uses scaled pixels. For
     * example, level 1200 with scale 2 gives 600. Progress is hidden here only if the nest already
     * exists; otherwise onPreloadFinished, which now sees horizonPending false, hides it.
     */
    private fun onHorizonLevelLoaded(it: TaskEvent) {
        AuthorLogger.trace(logTag, "onHorizonLevelLoaded:")
        horizonLoadTask = null
        val lvm = landscapeInfo.manifest.defaultView
        previewView.horizonLevel = lvm.horizonLevel.toFloat() / photoData.scale
        updateSkyHorizon()
        horizonPending = false
        if (viewReady) {
            hideProgress()
            hideSplashIfLoaded()
        }
    }

    /**
     * In horizon-level mode the moment is moved by the time zone offset before it is applied. The
     * landscape preload task joins the load group. surfaceTask is finished on a later main-thread
     * turn, after the preload task has been added.
     */
    private fun setupMomentModel() {
        momentModel = ModelChangeSet(location, "Preview moment model")
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val timeZoneOffset = momentModel.location.getTimeZone().getOffsetMillis()
            val localTimeMillis =
                momentModel.moment.getTimeMillis() + timeZoneOffset
            momentModel.moment.setLocalTime(localTimeMillis)
            momentModel.moment.apply()
        }
        val task = AppModel.getInstance().getLandscapeLoader().createPreloadTask()
        loadTasks?.add(task)
        AppRuntime.instance.getMainThreadController().enqueue { finishSurfaceTask() }
    }

    private fun finishSurfaceTask() {
        surfaceTask?.done()
    }

    /**
     * cropDone must be set before loading starts so that onExit sees an explicit finish.
     */
    private fun finishEditing() {
        if (isFinishOnExit) {
            onExitPrepare()
        }
        cropDone = true
        startLoading(false)
    }

    /**
     * Maps the current mode to the eraser tool that is opened next. Preview mode opens nothing.
     */
    private fun openNextEditor() {
        if (isFinishOnExit) {
            onExitPrepare()
        }
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> eraserHost.openTool(EraserTool.HORIZON_LEVEL)
            Mode.MODE_CROP -> eraserHost.openTool(EraserTool.CROP)
            Mode.MODE_BLUR -> eraserHost.openTool(EraserTool.OUTLINE)
            Mode.MODE_PREVIEW ->{}
        }
    }

    /**
     * Only photos taller than wide are considered. The photo slot width is the container height
     * scaled by the photo's aspect ratio. For example, a 1600×1000 container and a 600×900 photo
     * give a slot of 666 px and 934 px of free width, which must hold the button width plus two
     * margins.
     */
    private fun hasRoomForSideButton(): Boolean {
        val photo = previewView.photo ?: return false
        if (photo.height <= photo.width) return false

        val root = view ?: return false
        val container = root.findViewById<View>(widget.R.id.photo_frame) ?: return false
        val button = container.findViewById<View>(editor.R.id.button_panel) ?: return false

        // measure(0, 0) uses UNSPECIFIED specs, so measuredWidth is the button's natural width.
        button.measure(0, 0)

        val buttonWidth = button.measuredWidth
        val margins = resources.getDimensionPixelSize(editor.R.dimen.margin) * 2
        val photoSlotWidth = (container.height.toFloat() / photo.height * photo.width).toInt()
        val beforeAndAfterSpace = container.width - photoSlotWidth
        return beforeAndAfterSpace >= buttonWidth + margins
    }

    /**
     * A null bitmap keeps the current one but still finishes bitmapLoadTask. The old bitmap is
     * recycled only when a different non-null bitmap replaces it, and only after the view shows
     * the new one.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        AuthorLogger.debug(logTag, "onPreviewReady")
        val previousBitmap = previewBitmap
        val bitmapToRecycle = if (bitmap != null && previousBitmap != null && previousBitmap != bitmap) {
            previewBitmap
        } else {
            null
        }
        doOnLayout(previewView) { refreshHorizonButton() }
        previewView.setPreviewChanged { onPreviewLayoutChanged() }
        if (bitmap != null) {
            previewBitmap = bitmap
            previewView.setPhoto(bitmap)
        }
        val currentBitmap = previewBitmap
        if (currentBitmap != null) {
            // One hour of scrolling per 1/24 of the bitmap width. For example, a 1200 px bitmap
            // gives 50 px per hour.
            scrollUnit = currentBitmap.width / 24f
        }
        val loadTask = bitmapLoadTask
        if (loadTask != null && !loadTask.isFinished) {
            loadTask.done()
        }
        bitmapToRecycle?.recycle()
        // In horizon-level mode, an unset level starts at half the photo height, is marked
        // changed, and is then refined by asynchronous detection.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)
            val data = photoData
            val lvm = landscapeInfo.manifest.defaultView
            val horizonLevelSet = lvm.isHorizonLevelSet
            var horizon = lvm.horizonLevel.toFloat() / data.scale
            if (!horizonLevelSet) {
                val photo = data.photo ?: throw IllegalStateException("Required value was null.")
                horizon = (photo.height / 2).toFloat()
                previewView.isHorizonLevelChanged = true
            }
            previewView.horizonLevel = horizon
            if (!horizonLevelSet) {
                horizonPending = true
                loadHorizonLevel()
            }
            if (viewReady) {
                hideProgress()
                hideSplashIfLoaded()
            }
        }
    }

    /**
     * Applies the saved level only for user changes, then redraws the sky horizon and moves the
     * guide.
     */
    override fun onHorizonLevelChanged(horizonLevel: Float, fromUser: Boolean) {
        saveHorizonLevel(fromUser)
        updateSkyHorizon()
        updateGuideLayout()
    }

    override fun getTitle(): String {
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> return Texts.translate("Horizon Level")
            Mode.MODE_CROP -> return Texts.translate("Pan and Crop")
            Mode.MODE_BLUR -> {
                val photoAvailable = photoData.isNewPhoto()
                return if (photoAvailable) Texts.translate("Sky edge") else Texts.translate("Edit Landscape")
            }
            else -> return Texts.translate("Preview")
        }
    }

    /**
     * Besides the base check, this starts a save-and-exit load and reports progress in three
     * cases: blur or crop mode with both the save and finish flags set, or an existing photo whose
     * preview has changes while saving on exit. The last case marks backRequested.
     */
    override fun isProgressShown(): Boolean {
        if (super.isProgressShown()) {
            return true
        }
        val data = photoData
        if (mode == Mode.MODE_BLUR && isSaveOnExit && isFinishOnExit) {
            onExitPrepare()
            startLoading(true)
            return true
        }
        if (mode == Mode.MODE_CROP && isSaveOnExit && isFinishOnExit) {
            onExitPrepare()
            startLoading(true)
            return true
        }
        if (data != null && !photoData.isNewPhoto() && previewView.hasChanges() && isSaveOnExit) {
            backRequested = true
            startLoading(true)
            return true
        }
        return false
    }

    /**
     * Writes a copy of the manifest back to landscapeInfo. The preview level is multiplied by the
     * scale and truncated, so 600.7 with scale 2 gives 1201. It is applied only when applyLevel is
     * true.
     */
    private fun saveHorizonLevel(applyLevel: Boolean) {
        if (photoData == null) return
        val data = photoData
        val manifest = landscapeInfo.manifest.copy()
        // In MpLogger.rd mode this throws (error raises IllegalStateException) if the copy does
        // not print the same as the original.
        if (MpLogger.rd && landscapeInfo.manifest.toString() != manifest.toString()) {
            error("manifests mismatch")
        }
        val lvm = manifest.defaultView
        val relativeHorizonLevel = previewView.horizonLevel
        lvm.horizonLevel = (relativeHorizonLevel * data.scale).toInt()
        landscapeInfo.setManifest(manifest)
        if (applyLevel) {
            landscapeInfo.apply()
        }
    }

    /**
     * Kept as a field so that the same function object is the one added to onSurfaceCreated.
     */
    private val surfaceCallback = fun () : Unit = onSurfaceCreated()

    /**
     * Fires when every task in the load group has finished. Unless the view is destroyed, it
     * builds the nest and applies the horizon on the GL renderer thread.
     */
    private val horizonTaskListener = Task2.OnFinishCallback { e ->
        if (this.destroyed) return@OnFinishCallback
        val exec = glView.renderer.threadController

        exec.post {
            onPreloadFinished()
            updateSkyHorizon()
        }
    }

    /**
     * Kept as a field so that onDestroyView removes the same reference from stage.onResize.
     */
    private val landscapeListener = fun (d: Any?) : Unit = onHorizonUpdate()

    /**
     * Kept as a field so that onPhotoDataLoaded can remove it before adding it, which avoids
     * registering it twice.
     */
    private val layoutListener =
        fun (
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) : Unit = onLayoutChanged()

    private val touchListener = View.OnTouchListener { v, event -> onTouch(v, event) }

    private fun onLayoutChanged() {
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateGuideLayout()
        }
    }

    private fun refreshHorizonButton() {
        if (activity != null) {
            updateHorizonButton()
        }
    }

    private fun onPreviewLayoutChanged() {
        updatePreviewLayout()
    }

    private fun onHorizonUpdate() {
        updateGlViewport()
    }

    /**
     * The first step of the location chain. Each later step runs on a later main-thread turn and
     * stops if the view was destroyed in the meantime.
     */
    private fun onSurfaceCreated() {
        AuthorLogger.debug(logTag, "onEvent: onSurfaceCreated")
        if (destroyed) {
            return
        }
        location = LocationSelector(createLocationModel(), "skyEraserPreview")
        Clock.mainThread().enqueue { onLocationReady() }
    }

    private fun onLocationReady() {
        if (destroyed) {
            return
        }
        // Selects a fixed location id. The callback continues to the moment model setup.
        location.select("2640729") { onLocationLoaded() }
    }

    private fun onLocationLoaded() {
        if (destroyed) {
            return
        }
        setupMomentModel()
    }

    /**
     * Returns false, leaving the touch unhandled, in modes where no detector was created.
     */
    private fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (gestureDetector == null) return false
        return gestureDetector!!.onTouchEvent(event)
    }

    private val scrollListener: GestureDetector.OnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is needed for the detector to deliver the following scroll
            // events.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            // Scrolls the landscape's time of day. Moving the finger right gives a negative
            // distanceX and moves time forward; with scrollUnit 50, distanceX -100 adds 2 hours.
            // Starting from -1, adding 0.5 gives -0.5, which wraps to 23.5.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (!viewReady) {
                    return true
                }
                hideHint()
                val level = -distanceX / scrollUnit
                val horizon = horizonValue + level
                // keep the hour within 0..24
                val hoursPerDay = 24f
                horizonValue = (horizon % hoursPerDay + hoursPerDay) % hoursPerDay
                // The time and light are read on the landscape thread. The resulting light colour
                // is then applied to the photo as a multiply filter on the UI thread.
                landscapeNest.threadController.post {
                    val context = landscapeNest.context
                    val contextMoment = context.momentModel
                    context.timeOfDay.setHour(horizonValue)
                    contextMoment.invalidate()
                    context.apply()
                    val color = context.light.getColor()
                    activity?.runOnUiThread {
                        previewView.setColorFilter(LightingColorFilter(color, 0))
                    }
                }
                return true
            }
        }

    private fun onCropButtonClick() {
        if (photoData != null) {
            onNextPressed()
        }
    }

    /**
     * Looked up on each access. requireView throws if there is no view.
     */
    private val cropContainer: ViewGroup
        get() {
            return requireView().findViewById<View>(R.id.crop_view_container) as ViewGroup
        }

    /**
     * On a portrait tablet the side button in the bottom container is used, and the blur
     * container's right button is hidden; otherwise the reverse. A new photo shows Next, and any
     * other shows the finish label.
     */
    private fun setupBlurButton() {
        val panelMode = isPortrait && DeviceProfile.isTablet
        val container = view ?: return
        val blurContainer = container.findViewById<View>(R.id.blur_container)
        val sideButton = container.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button)
        var button = blurContainer.findViewById<Button>(R.id.right_button)
        sideButton.setVisibleOrGone(panelMode)
        button.setVisibleOrGone(!panelMode)
        if (panelMode) {
            button = sideButton as Button
        }

        button.text = if (photoData.isNewPhoto()) Texts.translate("Next") else Texts.finishLabel()
        button.setOnClickListener { onBlurButtonClick() }
    }

    private fun onBlurButtonClick() {
        onNextPressed()
    }

    /**
     * Hides both buttons, then shows one. The preview container's button is used only on a
     * landscape tablet with room beside the photo; otherwise the bottom side button is used. It
     * also picks menuRes, which onCreateOptionsMenu reads.
     */
    private fun updateHorizonButton() {
        if (mode != Mode.MODE_HORIZON_LEVEL) {
            return
        }
        val isLandscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE

        val root = requireView()
        val bottomContainer = root.findViewById<View>(R.id.preview_container)
        var button = bottomContainer.findViewById<Button>(R.id.button)
        button.setVisibleOrGone(false)
        val sideButton = root.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
        sideButton.setVisibleOrGone(false)
        if (!isLandscape || !DeviceProfile.isTablet || !hasRoomForSideButton()) {
            button = sideButton
        }
        button.setVisibleOrGone(true)

        button.setOnClickListener { v -> onHorizonButtonClick(v) }

        //update button text and menu
        val i = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val lvm = i.manifest.defaultView
        val photoAvailable = photoData.isNewPhoto()
        if (photoAvailable && lvm.wantSky) {
            button.text = Texts.translate("Next")
            menuRes = R.menu.sky_eraser_forward
        } else {
            button.text = Texts.finishLabel()
            menuRes = editor.R.menu.sky_eraser_done
        }
    }

    private fun onHorizonButtonClick(v: View?) {
        if (photoData != null) {
            onNextPressed()
        }
    }

    /**
     * Places the guide one margin above the bottom container, or above the photo frame's bottom
     * when the button panel is hidden. It then lifts the guide above the thumb if they overlap.
     * For example, a thumb at 800 with size 60 puts the guide's bottom at 770 minus the margin.
     */
    private fun updateGuideLayout() {
        val root = requireView()
        val sectionContainer = root.findViewById<View>(R.id.bottom_container) ?: return
        sectionContainer.getLocationInWindow(locationBuffer)
        val panelMode = sectionContainer.findViewById<View>(editor.R.id.button_panel)
        guideSection().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val guideSectionHeight = guideSection().measuredHeight
        val guideSectionMargin = this.resources.getDimensionPixelSize(editor.R.dimen.margin)
        guideSection().translationY =
            sectionContainer.top.toFloat() - guideSectionMargin.toFloat() - guideSectionHeight.toFloat()
        if (!panelMode.isVisible) {
            val previewContainer = root.findViewById<View>(widget.R.id.photo_frame)
            guideSection().translationY = (
                    previewContainer.height -
                        guideSectionMargin.toFloat() - guideSectionHeight.toFloat()
                    )
        }
        // move the guide above the user thumb when they intersect
        if (previewView.thumbVerticalPosition + previewView.thumbSize / 2 >= guideSection().translationY) {
            guideSection().translationY = previewView.thumbVerticalPosition - previewView.thumbSize /
                2 - guideSectionMargin.toFloat() - guideSectionHeight.toFloat()
        }
    }

    /**
     * Preview and crop modes share one guide section, and the other modes use the other one.
     */
    private fun guideSection(): ViewGroup {
        val container = requireView()
        val viewId = when (mode) {
            Mode.MODE_PREVIEW -> R.id.preview_guide_section
            Mode.MODE_CROP -> R.id.preview_guide_section
            else -> R.id.guide_section
        }
        return container.findViewById<View>(viewId) as ViewGroup
    }

    /**
     * The horizon's Y in preview view coordinates. Preview mode maps the horizonLevel argument,
     * which defaults to the bitmap height, from photo to view space. Horizon-level mode uses the
     * thumb position. Other modes return -1 straight from the getter.
     */
    private val horizonOffset: Int
        get() {
            return when (mode) {
                Mode.MODE_PREVIEW -> {
                    val bundle = requireArguments()
                    val bitmap = previewBitmap ?: throw IllegalStateException("Required value was null.")
                    val horizonLevel = bundle.getInt("horizonLevel", bitmap.height)
                    val p = floatArrayOf(0f, horizonLevel.toFloat())
                    previewView.photoToView.mapPoints(p)
                    p[1]
                }
                Mode.MODE_HORIZON_LEVEL -> {
                    previewView.thumbVerticalPosition
                }
                else -> return -1
            }.toInt()
        }

    /**
     * Enqueued on the main thread because createLandscapeNest runs on the GL thread.
     */
    private fun showSwipeHint() {
        AppRuntime.instance.getMainThreadController().enqueue {
            showHint(guideSection(), Texts.translate("Swipe the screen to see weather changes over time"))
        }
    }

    /**
     * Runs on the GL thread after the load group has finished, so momentModel has been set up.
     * Scenes are registered on the context before the view is built on it. stageLoaded is set
     * before applyHorizonLevel, and viewReady is set last.
     */
    private fun createLandscapeNest() {
        val stage = glView.renderer.stage ?: throw IllegalStateException("Required value was null.")
        val renderer = glView.renderer
        val momentModel = momentModel
        val context = requireContext()
        val soundManager = AndroidSoundManager(context, "sound")
        landscapeContext = LandscapeContext(renderer, momentModel, soundManager)
        SceneRegistrar.registerScenes(landscapeContext)
        landscapeNest = LandscapeView3(landscapeContext)
        logDebug("PreviewFragment, landscapeNest=$landscapeNest")
        stage.addChild(landscapeNest)
        updateGlViewport()
        stage.onResize.add(landscapeListener)
        stageLoaded = true
        if (mode == Mode.MODE_PREVIEW) {
            showSwipeHint()
        }
        applyHorizonLevel()
        viewReady = true
    }

    /**
     * The horizon may not be dragged higher than one margin below the photo's top edge.
     */
    private fun updateHorizonThreshold() {
        val caption = this.resources.getDimensionPixelSize(editor.R.dimen.margin)
        val photoRect = previewView.photoRect
        previewView.setMaxHorizonThreshold(photoRect.top.toInt() + caption)
    }

    private fun updateSkyHorizon() {
        if (stageLoaded) {
            applyHorizonLevel()
        } else {
            AuthorLogger.debug(logTag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * Writes the view-space Y into a copy of the landscape's own manifest, applies it, and then
     * redraws the horizon. This manifest is separate from the photo's landscapeInfo, which keeps
     * photo pixels.
     */
    private fun applyHorizonToLandscape(d: LandscapeView2, y: Int) {
        val landscapeInfo = d.getInfo()
        if (landscapeInfo != null) {
            val manifest = landscapeInfo.manifest.copy()
            val lvm = manifest.defaultView
            lvm.horizonLevel = y
            landscapeInfo.setManifest(manifest)
            landscapeInfo.apply()
        }
        d.updateHorizon()
    }

    /**
     * Filled by getLocationInWindow in updateGuideLayout.
     */
    private val locationBuffer = IntArray(2)

    private fun createLocationModel(): LocationManager {
        return ModelHost.getInstance().getLocationManager()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * The menu is rebuilt each time. menuRes is 0 until a mode-specific resource is chosen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu)
        } else {
            inflater.inflate(editor.R.menu.sky_eraser_empty, menu)
        }
    }

    /**
     * Cleared so that the async callbacks work again if the view is recreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preview_layout, container, false)
        destroyed = false
        return view
    }

    /**
     * The horizon task's listeners are removed before it is cancelled so that onHorizonLevelLoaded
     * cannot run. The GL thread is stopped before the nest is disposed. The resize listener is
     * removed only once viewReady, because createLandscapeNest adds it. The lateinit checks cover
     * objects that were never created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val task = horizonLoadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            horizonLoadTask = null
        }
        previewView.setPreviewChanged(null)
        destroyed = true
        maskProcessor?.release()
        if (!this::glView.isInitialized) return
        val vg = glView.parent as ViewGroup
        vg.removeView(glView)
        if (glView.renderer.isGlThreadAlive()) {
            (glView.renderer.threadController as AbstractGLThreadController).quit(true)
        }
        if (this::landscapeNest.isInitialized) {
            val nest = landscapeNest
            if (viewReady) {
                glView.renderer.stage?.onResize?.remove(landscapeListener)
            }
            nest.dispose()
        }
        if (this::momentModel.isInitialized) {
            momentModel.dispose()
        }
        if (this::location.isInitialized) {
            location.dispose()
        }
        glView.release()
        viewReady = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.forward) {
            openNextEditor()
            true
        } else if (item.itemId == editor.R.id.done) {
            finishEditing()
            true
        } else {
            false
        }
    }

    /**
     * On Q and above, insets are requested again so that previewView gets fresh gesture insets
     * after each start.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        previewView.requestApplyInsets()
    }

    /**
     * A horizon-level edit is saved and applied before the fragment stops.
     */
    override fun onStop() {
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val lvm = landscapeInfo.manifest.defaultView
            AuthorLogger.debug(logTag, "onStop: level=%d", lvm.horizonLevel)
        }
        super.onStop()
    }

    /**
     * initViews runs before the mode layouts are inflated into the crop container. The mask
     * processor is created last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        val inflater = layoutInflater
        if (mode == Mode.MODE_BLUR) {
            inflater.inflate(R.layout.blur_configuration_layout, cropContainer, true)
            setupBlurButton()
        } else if (mode == Mode.MODE_CROP) {
            if (editorState.trackEvents) {
                Analytics.logEvent("dse_crop", null)
            }
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true)
            val button = cropContainer.findViewById<Button>(R.id.button)
            cropButton = button
            button?.setOnClickListener { onCropButtonClick() }
        }
        finishLoading()
        maskProcessor = MaskProcessor(activity)
    }

    /**
     * In crop mode, leaving with no edit and no explicit finish cancels editing, and the check
     * throws in debug builds. Outside crop mode, backRequested cancels, and otherwise editing is
     * completed.
     */
    override fun onExit() {
        if (mode == Mode.MODE_CROP) {
            if (!isEdited && !cropDone) {
                check(!BuildFlags.isDebug)
                eraserHost.cancelEditing()
            } else {
                eraserHost.completeEditing()
            }
        } else if (backRequested) {
            eraserHost.cancelEditing()
        } else {
            eraserHost.completeEditing()
        }
        super.onExit()
    }

    override fun recycleResources() {
        previewBitmap?.recycle()
        previewBitmap = null
        previewView.clear()
    }

    /**
     * A NaN blur radius means no blur; otherwise the radius becomes radius × 24 + 1, so 0.5 gives
     * 13. The rest depends on mode. Horizon-level builds the masked preview and the guide. Blur
     * picks the button text and menu. A restored preview rebuilds its bitmap. Crop rebuilds when
     * there is no preview yet, or when no sky is wanted.
     */
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        AuthorLogger.debug(logTag, "onPhotoDataLoaded")
        val i = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val maskBlurRadius = i.defaultView.manifest.maskBlurRadius
        val dse = photoData.photo ?: throw IllegalStateException("Required value was null.")
        if (!maskBlurRadius.isNaN()) {
            blurParams = MaskBlurParams(maskBlurRadius * 24f + 1f, i.defaultView.manifest.maskBlurScale)
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val p = photoData.mask ?: throw IllegalStateException("Required value was null.")
            onPreviewReady(createPreviewBitmap(dse, p, blurParams))
            showHint(guideSection(), Texts.translate("Set horizon level"))
            updateGuideLayout()
            updateHorizonThreshold()
            previewView.removeOnLayoutChangeListener(layoutListener)
            previewView.addOnLayoutChangeListener(layoutListener)
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.isNewPhoto()) {
                cropButton?.text = Texts.translate("Next")
                menuRes = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = Texts.finishLabel()
                menuRes = editor.R.menu.sky_eraser_done
            }
        } else if (mode == Mode.MODE_PREVIEW && isRestored) {
            if (previewBitmap == null && photoData.photo != null && photoData.mask != null) {
                val rotation =
                    LandscapeRotations.getRotation(i)
                val photo = BitmapTransform.compose(rotation, photoData.photo, photoData.mask)
                onPreviewReady(photo)
            }
        } else if (mode == Mode.MODE_CROP) {
            var needResize = previewBitmap == null && photoData.photo != null &&
                photoData.mask != null
            val wantSky = i.manifest.defaultView.wantSky
            // A photo without sky is always re-shown, and the GL view is hidden because there is
            // no landscape to show behind it.
            needResize = (!wantSky && photoData.photo != null) || needResize
            if (needResize) {
                glView.setVisibility(if (!wantSky) View.INVISIBLE else View.VISIBLE)
                scrollUnit = cropContainer.width / 24f
                // A null call finishes bitmapLoadTask and installs the listeners before the masked
                // bitmap is composed.
                onPreviewReady(null)
                val maskBitmap = photoData.mask
                if (maskBitmap != null) {
                    onPreviewReady(createPreviewBitmap(dse, maskBitmap, blurParams))
                }
                cropButton?.text = Texts.finishLabel()
                previewView.setInCropMode(true)
            }
        }
        // Rebuilds the options menu so that a menuRes chosen above takes effect.
        activity?.invalidateOptionsMenu()
        onMaskApplied()
    }

    /**
     * The side or bottom button choice depends on orientation, so it is redone after the next
     * layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        doOnLayout(previewView) { updateHorizonButton() }
        if (mode == Mode.MODE_BLUR) {
            setupBlurButton()
        }
    }

    /**
     * The mask is blurred first when blur parameters exist and blurring returns a bitmap. Crop
     * mode composes without rotation; other modes use the landscape's rotation.
     */
    protected fun createPreviewBitmap(photo: Bitmap, mask: Bitmap, bp: MaskBlurParams?): Bitmap {
        val processor = maskProcessor ?: throw IllegalStateException("Required value was null.")
        var mask1 = mask
        if (bp != null) {
            val scaledMask = processor.blur(mask, bp.blurRadius, bp.blurScale)
            if (scaledMask != null) {
                mask1 = scaledMask
            }
        }
        val rotation = if (mode == Mode.MODE_CROP) 0 else LandscapeRotations.getRotation(landscapeInfo)
        val result = BitmapTransform.compose(rotation, photo, mask1)
        // recycle only new scaled mask
        if (mask1 != mask) {
            mask1.recycle()
        }
        return result
    }

    /**
     * Called at the end of onPhotoDataLoaded for subclasses to extend.
     */
    protected open fun onMaskApplied() {}
    /**
     * Called before exiting via save, finish or the next editor.
     */
    protected open fun onExitPrepare() {}

    /**
     * Defaults to true when no photo data has been loaded.
     */
    override fun isSkyWanted(): Boolean {
        if (photoData != null) {
            val i = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            return i.manifest.defaultView.wantSky
        }
        return true
    }

    /**
     * Preview mode shows the splash only when restored; other modes defer to the base class.
     */
    override fun shouldShowSplash(): Boolean {
        if (mode != Mode.MODE_PREVIEW) {
            return super.shouldShowSplash()
        }
        return isRestored
    }

    /**
     * Radius and scale passed to MaskProcessor.blur.
     */
    class MaskBlurParams(var blurRadius: Float, var blurScale: Float)

    enum class Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR
    }

    companion object
}
