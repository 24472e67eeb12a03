/*
 * Lets the user tune how soft the sky edge of a photo landscape is, using a slider that writes
 * mask blur radius and scale into the default view's manifest and rebuilds the photo mask in the
 * background. doGlStart creates the masker, sets up the slider from the manifest, wires its
 * signals and adds a button row to the host's horizontal container, and doGlFinish undoes each of
 * these. Slider changes go through reflectPhase, which posts the manifest edit to the main thread
 * and starts a PhotoMaskerTask. If a task is already running, it only marks an update as pending,
 * so at most one task runs at a time.
 */
package yo.lib.mp.window.edit

import photo.PhotoLandscapeView
import photo.PhotoTextureLoader

import i18n.Localizer

import app.ui.control.HighlightWidget
import app.ui.control.RsButton

import config.FeatureFlags

import app.indicators.Slider

import app.geometry3.LayoutConfig

import landscape.Landscape

import app.util.Clock

import rs.core.p
import rs.core.task.ReloadTask
import rs.core.task.TaskResult
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer

import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : GlPage(Localizer.translate("Sky edge")) {
    private var _photoMasker: PhotoTextureLoader? = null
    /**
     * Set when the slider moves while a task is running, so a burst of changes leads to a single
     * follow-up task once the current one finishes.
     */
    private var isPhotoUpdatePending = false
    private var photoMaskerTask: PhotoMaskerTask? = null

    /**
     * Built lazily once and reused on every start, since doGlFinish only removes it from the
     * screen.
     */
    private val sliderContainer: SkinnedContainer by lazy {
        SkinnedContainer(Slider()).apply {
            setup()
            name = "skyEdgeContainer"
            val body = skin as HighlightWidget
            body.color = 0x27485D
            body.alpha = 1f
            body.normalColorKey = null
            body.normalAlphaKey = null
        }
    }

    private val horizonButton: RsButton by lazy {
        createSecondaryButton().apply {
            ensureLabel().setText(Localizer.translate("Horizon Level"))
            clicked.add {
                p("Horizon page")
                Clock.mainThread().post { host.pushPage(host.horizonPage) }
            }
        }
    }

    private val eraseSkyManuallyButton: RsButton by lazy {
        createSecondaryButton().apply {
            ensureLabel().setText(Localizer.translate("Erase the sky"))
            clicked.add {
                // The dialogs and landscape id are read at click time, before posting, so the
                // alert refers to the landscape that was current when the button was clicked.
                val dialogs = host.win.dialogs
                val id = host.requireLandscapeId()
                Clock.mainThread().post {
                    dialogs.showAlert(id) {
                        LandscapeInfoCollection.get(id).isReloadPending = true
                    }
                }
            }
        }
    }

    /**
     * Throws outside the window between doGlStart and doGlFinish, because doGlFinish clears the
     * backing field.
     */
    private val photoMasker: PhotoTextureLoader
        get() = _photoMasker ?: error("Required value was null.")

    private val slider: Slider
        get() = sliderContainer.content as Slider

    private fun createSecondaryButton(): RsButton {
        return RsButton().apply {
            name = "action-button"
            initialize()
            (defaultSkin as HighlightWidget).setHighlightColor(0x509265)
            // Fails fast if the UI manager has no secondary text skin, rather than building a
            // button with no font style.
            val textSkin = host.win.renderer.stage.uiManager.secondaryTextSkin
                ?: error("Required value was null.")
            fontStyle = textSkin.fontStyle
        }
    }

    /**
     * Press and release share the same body, because reflectPress reads the slider's dragState
     * rather than the event itself.
     */
    private fun onSliderPress(source: Slider) {
        Clock.mainThread().post { host.requestSave() }
        reflectPress()
    }

    private fun onSliderRelease(source: Slider) {
        Clock.mainThread().post { host.requestSave() }
        reflectPress()
    }

    private fun onSliderValueChange(source: Slider) {
        p("value=${slider.currentValue}")
        reflectPhase(slider.currentValue)
    }

    /**
     * A higher slider value increases the sky mask blur radius and decreases the mask blur scale.
     */
    private fun reflectPhase(value: Float) {
        // The radius simplifies to the value itself, so 0.5 gives radius 0.5. The scale falls
        // linearly as the value rises: 0 gives about 0.222, 0.5 gives about 0.167 and 1 gives
        // about 0.111.
        val maskBlurRadius = (24f * value + 1f - 1f)/24f
        val maskBlurScale = (0.2f - 0.1f * value) / 0.9f
        p("blur, radius=$maskBlurRadius, scale=$maskBlurScale")
        // The landscape info and manifest are looked up now, while the edit itself runs later on
        // the main thread.
        val landscapeInfo = landscape.requireInfo()
        val manifest = landscapeInfo.defaultView.manifest
        val main = landscapeInfo.mainInfo
        Clock.mainThread().post {
            manifest.modifySealed {
                manifest.maskBlurRadius = maskBlurRadius
                manifest.maskBlurScale = maskBlurScale
            }
            // The manifest change is flagged in the delta before apply(), so the main info knows
            // what to publish.
            main.requestDelta().manifest = true
            main.apply()
        }

        if (photoMaskerTask == null) {
            startPhotoUpdate()
        } else {
            isPhotoUpdatePending = true
        }
    }

    private fun reflectPress() {
        // The header is shown only while dragState equals 1, and hidden at every other state.
        val pressed = slider.dragState == 1
        screen.header.isVisible = pressed
    }

    private fun startPhotoUpdate() {
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        // The callback clears photoMaskerTask first, so the restart below sees no running task. A
        // cancelled task never restarts.
        task.setOnFinishCallbackFun {
            photoMaskerTask = null
            if (isPhotoUpdatePending && !task.isCancelled) {
                startPhotoUpdate()
            }
        }
        photoMaskerTask = task
        task.start()
    }

    override fun doGlFinish() {
        val task = photoMaskerTask
        // The running task is cancelled before the masker reference is dropped, and its finish
        // then releases the masker.
        if (task != null && task.isRunning) {
            task.cancel()
        }
        _photoMasker = null
        screen.footer.isVisible = true
        // Removal works with fresh bound references, because Kotlin treats bound references to the
        // same function on the same receiver as equal.
        slider.changedSignal.remove(this::onSliderValueChange)
        slider.pressedSignal.remove(this::onSliderPress)
        slider.releasedSignal.remove(this::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setBottomInset(0)
        // Detach the button row container from its parent
        if (horizonButton.parent?.parent != null) {
            horizonButton.parent!!.parent!!.removeChild(horizonButton.requireParent())
        }
        if (eraseSkyManuallyButton.parent?.parent != null) {
            eraseSkyManuallyButton.parent!!.parent!!.removeChild(eraseSkyManuallyButton.requireParent())
        }
    }

    override fun doGlStart() {
        super.doGlStart()
        val landscapeInfo = landscape.requireInfo()
        // reflectPhase later writes through mainInfo, so starting without it fails here instead.
        check(landscapeInfo.isMainInfoAvailable) { "mainInfo missing" }
        val defaultView = landscapeInfo.defaultView
        _photoMasker = PhotoTextureLoader(defaultView)
        screen.footer.isVisible = false
        slider.setValueFormatter(object : Slider.ValueFormatter() {
            override fun format(value: Float): String {
                return Clock.format(value, "%.2f")
            }
        })
        slider.setLabelStyle(screen.requireStage().uiManager.textSkin.fontStyle)
        // The slider's position is seeded from maskBlurRadius, because reflectPhase sets the
        // radius equal to the slider value.
        slider.setCurrentValue(defaultView.manifest.maskBlurRadius)
        slider.minValue = 0f
        slider.maxValue = 1f
        slider.setText(Localizer.translate("Sky edge"))
        slider.showValue = false
        slider.changedSignal.add(::onSliderValueChange)
        slider.pressedSignal.add(::onSliderPress)
        slider.releasedSignal.add(::onSliderRelease)
        val layoutConfig = LayoutConfig()
        layoutConfig.setGap(screen.buttonGap)
        val layoutContainer = LayoutContainer(layoutConfig)
        // Index 0 puts this button row ahead of the container's existing children.
        host.hContainer.addChildAt(layoutContainer, 0)
        layoutContainer.addChild(horizonButton)
        if (FeatureFlags.isEraseSkyEnabled()) {
            layoutContainer.addChild(eraseSkyManuallyButton)
        }

        screen.addChild(sliderContainer)

        val margin = 16f * screen.requireStage().uiManager.dpiScale
        slider.leftPadding = margin
        slider.rightPadding = margin
        slider.topPadding = margin
        slider.bottomPadding = margin
        // The slider is validated before its height is read, so the bottom inset includes the
        // margins just set.
        slider.validate()
        screen.setBottomInset(slider.height.toInt())
    }

    override fun doLayout() {
        checkNotNull(sliderContainer.stage)
        sliderContainer.x = 0f
        // The slider is placed directly below the header and spans the full screen width.
        sliderContainer.y = screen.header.y + screen.header.height
        sliderContainer.width = screen.width
    }

    companion object {
        const val MIN_BLUR_SCALE = 0.1f
    }

    private class PhotoMaskerTask(
        val photoMasker: PhotoTextureLoader,
        val landscape: Landscape
    ) : ReloadTask(Clock.threadController()) {

        override fun doRun() {
            photoMasker.load()
        }

        /**
         * On cancel the masker is released. On any failure the method stops here, and on success
         * the bitmap and sample size are copied into the view's texture before the masker is
         * released.
         */
        override fun doFinish(e: TaskResult) {
            if (isCancelled) {
                photoMasker.release()
            }
            if (!isSuccess()) {
                return
            }

            // Throws if the landscape's current view is not a PhotoLandscapeView.
            val photoLandscapeView = landscape.getView() as PhotoLandscapeView
            val photoTexture = photoLandscapeView.photoTexture ?: error("Required value was null.")
            photoTexture.setBitmap(checkNotNull(photoMasker.getPhotoBitmap()))
            photoTexture.sampleSize = photoMasker.getSampleSize()
            p("SkyEdgePage, photo applied, sampleSize=${photoMasker.getSampleSize()}")

            photoMasker.release()
        }
    }
}
