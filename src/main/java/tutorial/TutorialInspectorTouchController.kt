/*
 * Runs a one-time tutorial that points a finger sprite at the temperature indicator and shows a
 * hint label until the user taps the inspector folder. start() captures the indicator and folder,
 * subscribes to moment changes, and starts a timer that pulses the folder's alpha. It then builds
 * the views and subscribes to resize, indicator and radar-panel signals. Those signals call
 * updateVisibility, which decides whether the hint shows, and positionFinger, which lays out both
 * views. A folder tap records completion and calls detach(), which undoes every subscription and
 * fires the dispatcher returned by getEventDispatcher().
 */
package tutorial

import app.MainWindow
import geom.Point
import i18n.I18n
import inspector.InspectorFolder
import analytics.Analytics
import app.log.Log2
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.Signal
import rs.lib.mp.pixi.Container
import app.util.Clock
import time.Moment
import app.time.Timer
import ui.BuddyContent
import app.ui.control.RsButton
import app.indicators.TemperatureIndicator
import yo.core.options.AppOptions as GeneralOptions

class TutorialInspectorTouchController(private val window: MainWindow) {
    private lateinit var descriptionLabel: RsButton
    private lateinit var fingerImage: Container
    private lateinit var indicator: TemperatureIndicator
    private val eventDispatcher = Signal()
    private lateinit var inspectorFolder: InspectorFolder
    private var scale = 0f
    private var started = false
    private lateinit var timer: Timer
    /**
     * Each listener is kept in a field so detach() can remove the same instance that was added.
     */
    private val inspectorChangeListener = ChangeListener<Moment> { updateVisibility() }
    private val weatherChangeListener = ChangeListener<Any?> { positionFinger() }
    private val indicatorTouchListener = ChangeListener<Event> { positionFinger() }
    private val indicatorChangeListener = ChangeListener<Any?> { updateVisibility() }
    private val inspectorFolderListener = ChangeListener<Any?> { onTouchDone() }
    private val weatherTimeListener = ChangeListener<Any?> { positionFinger() }
    private val radarListener = ChangeListener<Any?> { updateVisibility() }
    private val timerTickListener = ChangeListener<Timer> {
        // Pulses the folder alpha between 0.2 and 1 once a second
        val alpha = Math.abs((Clock.now() % 1000L).toFloat() / 1000L - 0.5f) * 0.8f * 2.0f + 0.2f
        // At 250 ms into a second the value is |0.25 - 0.5| * 1.6 + 0.2 = 0.6, and at 500 ms it
        // reaches its minimum of 0.2.
        inspectorFolder.alpha = alpha
    }

    private fun onTouchDone() {
        Analytics.logEvent("tut_inspector_touch_done", null)

        // The completion flag is set inside the main thread's runTicker block rather than directly
        // on the calling thread.
        Clock.mainThread().runTicker {
            GeneralOptions.setTutorialInspectorTouchDone(true)
        }

        detach()
    }

    /**
     * Reverses the setup from start() and createViews(), then dispatches the event last so the
     * owner only hears of the end once cleanup is done.
     */
    private fun detach() {
        timer.stop()
        timer.onTick.remove(timerTickListener)
        inspectorFolder.alpha = 1f
        val card = window.getModel().getMomentModel().moment
        inspectorFolder.onTap.remove(inspectorFolderListener)
        card.onChange.remove(inspectorChangeListener)
        val skinItem = window.getScreen()
        val land = skinItem.getTopPanel()
        val dasu = skinItem.requireStage()
        land.getOnResize().remove(weatherChangeListener)
        indicator.onChange.remove(indicatorTouchListener)
        indicator.onStateChange.remove(indicatorChangeListener)
        dasu.onResize.remove(weatherTimeListener)
        val radarSkinPart = skinItem.getOverlay().getRadarPanel()
        radarSkinPart.onVisibilityChange.remove(radarListener)
        if (fingerImage.parent != null) {
            dasu.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            val button = descriptionLabel
            val parent = button.requireParent()
            parent.removeChild(button)
        }
        eventDispatcher.dispatch()
    }

    private fun positionFinger() {
        // Layout is skipped while the finger is hidden or the indicator is detached, and
        // updateVisibility repositions it when it shows again.
        if (!fingerImage.isVisible == true) return
        if (indicator.parent == null) return
        val skinItem = window.getScreen()
        val buddySkin = skinItem.requireStage()
        val land = skinItem.getTopPanel()
        val buddyContent: BuddyContent = buddySkin.getContent()
        var pixelDensity = buddyContent.getPixelDensity()

        indicator.applyLayout()
        // The finger goes under the indicator's left edge, or its right edge for right-to-left
        // text, 2 density units below its bottom.
        var fingerX = indicator.x
        if (I18n.isRtl) {
            fingerX = indicator.x + indicator.width
        }

        var fingerY = indicator.y + indicator.height
        fingerY += 2 * pixelDensity

        val k = Point(fingerX, fingerY)
        val indicator = indicator
        // The point moves from the indicator parent's space to global coordinates and then into
        // the finger parent's space, because the two views sit in different containers.
        indicator.requireParent().localToGlobal(k, k)

        val requireParent = fingerImage.requireParent()
        requireParent.globalToLocal(k, k)

        fingerImage.x = k.data[0]
        fingerImage.y = k.data[1]
        val pi = Math.PI
        fingerImage.rotation = (if (I18n.isRtl) -pi / 4 else pi / 4).toFloat()

        val hitAreaCorrection = 10 * pixelDensity
        descriptionLabel.validate()
        // The label width is capped at the smaller of stage width minus 10 units and 300 units, so
        // density 2 on a 500 px stage gives min(480, 600) = 480. Validating again after invalidate
        // makes the width reflect the wrapped text before the label is centred.
        descriptionLabel.getTextField().setMaxWidth(Math.min(buddySkin.getStageWidth() - hitAreaCorrection, 300 * pixelDensity))
        descriptionLabel.invalidate()
        descriptionLabel.validate()
        val labelX = (buddySkin.getStageWidth() / 2 - descriptionLabel.width / 2).toInt()
        // With a 100 px header at density 2, the label y is 100 + 50 + 100 = 250.
        val labelY = (land.header.height + 25 * pixelDensity).toInt() + (50 * pixelDensity).toInt()
        descriptionLabel.x = labelX.toFloat()
        descriptionLabel.y = labelY.toFloat()
    }

    private fun createViews() {
        val item = window.getScreen()
        val landScape = item.getTopPanel()
        val skin = item.requireStage()
        val buddyContent: BuddyContent = skin.getContent()
        val contentSkin = buddyContent

        val pixelDensity = contentSkin.getPixelDensity()
        scale = BitmapMipMapper.scale

        val resources = window.spriteTree ?: throw IllegalStateException("Required value was null.")

        fingerImage = resources.createSprite("finger")
        // The pivot (72, 0) is the sprite point placed at the computed position and the point the
        // rotation turns around.
        fingerImage.pivotX = 72.toFloat()
        fingerImage.pivotY = 0.toFloat()
        fingerImage.scaleX =  scale * pixelDensity
        fingerImage.scaleY = scale * pixelDensity
        skin.addChild(fingerImage)

        var button = RsButton()
        descriptionLabel = button

        button.setSkinName("alpha")
        button = descriptionLabel
        button.setColorName("color")
        button = descriptionLabel
        button.isInteractive = false
        button = descriptionLabel
        val buttonSkin = contentSkin.getFontManager()

        val strokeWidth = buttonSkin.getMediumStyle()
        button.fontStyle = strokeWidth
        button = descriptionLabel
        val headerSkin = landScape.getLabelSkin()
        button.setSkin(headerSkin)

        landScape.addChild(descriptionLabel)

        val string = I18n.translate("Tap the temperature to reveal weather information")
        descriptionLabel.text = string

        skin.onResize.add(weatherTimeListener)

        // The first layout runs here, before the top-panel and indicator listeners are attached.
        positionFinger()

        landScape.getOnResize().add(weatherChangeListener)
        indicator.onChange.add(indicatorTouchListener)
        indicator.onStateChange.add(indicatorChangeListener)

        val radarSkinPart = item.getOverlay().getRadarPanel()
        radarSkinPart.onVisibilityChange.add(radarListener)

        updateVisibility()
    }

    private fun updateVisibility() {
        val card = window.getModel().getMomentModel().moment
        val skinItem = window.getScreen()
        val landScape = skinItem.getTopPanel()
        val skinPart = skinItem.getOverlay()
        val radarSkinPart = skinPart.getRadarPanel()
        val skinPart1 = landScape.getInfoBar()
        val side = skinPart1.getInspectorFolder()

        // The hint shows only while the indicator is ready, the folder is closed, the moment is
        // live and the radar panel is hidden. An unchanged result returns early and leaves the
        // timer untouched.
        val visible = indicator.isReady() && !side.isOpen() && card.isLive() && !radarSkinPart.isVisible
        if (fingerImage.isVisible == visible) return

        fingerImage.isVisible = visible
        descriptionLabel.isVisible = visible

        positionFinger()

        // The pulse runs only while the hint shows, and hiding it restores full alpha so the
        // folder is not left dimmed.
        timer.setRunning(visible)
        if (!visible) {
            inspectorFolder.alpha = 1f
        }
    }

    fun getEventDispatcher() = eventDispatcher

    fun start() {
        if (started) {
            Log2.logException(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }

        started = true

        Analytics.logEvent("tut_inspector_touch_start", null)

        val skinItem = window.getScreen()
        val skin = skinItem.getTopPanel()
        // indicator, inspectorFolder and timer must be assigned before createViews(), whose layout
        // and visibility code reads these lateinit fields.
        indicator = skin.getInfoBar().getIndicator()
        val card = window.getModel().getMomentModel().moment
        card.onChange.add(inspectorChangeListener)
        val side = skin.getInfoBar().getInspectorFolder()
        inspectorFolder = side

        side.onTap.add(inspectorFolderListener)
        timer = Timer(16L)
        timer.onTick.add(timerTickListener)
        timer.start()
        createViews()
    }
}
