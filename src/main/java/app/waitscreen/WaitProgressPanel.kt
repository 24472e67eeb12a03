/*
 * A progress overlay that shows the task label and bar, plus a location title, a temperature and
 * weather icons for a location picked through a LocationSelector. The ModelChangeSet built on that
 * selector supplies the weather, and its delta events refresh the temperature and icons, while the
 * selector's event bus refreshes the title. Both listeners are added in onAttach and removed in
 * onDetach. Each text or visibility change schedules validation, and onValidate stacks title,
 * temperature, icons and info text from the top and pins the task label and bar near the bottom.
 */
package app.waitscreen

import text.LabelFactory
import text.TextField
import app.dpi.LandscapeStage
import app.location.LocationManager2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.weather.ui.WeatherSprite
import app.weather3.WeatherText
import config.FeatureFlags
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import kotlin.math.floor

class WaitProgressPanel(screen: WaitScreen, locationManager: LocationManager2) : TaskProgressOverlay(screen) {
    private val progressPage: LocationSelector
    private val waitController: ModelChangeSet
    private val titleLabel: TextField
    private val iconContainer: DisplayObjectContainer
    private var weatherIcons: WeatherSprite? = null
    private val subtitleLabel: TextField
    private val infoLabel: TextField
    private val progressListener: ChangeListener<Any?>
    private val finishListener: ChangeListener<DeltaEvent>
    /**
     * Passed through Localizer and shown as the title whenever the selector has no current
     * location info.
     */
    private var waitText: String = ""

    init {
        progressPage = LocationSelector(locationManager, "progressWaitPage")
        waitController = ModelChangeSet(progressPage, "WaitScreen")
        // Font styles come from the screen's stage, so the screen needs a stage before this panel
        // is constructed.
        val textSkin = screen.requireStage().buffers.requireRootControl
        titleLabel = LabelFactory.createTextField(textSkin.mediumFontStyle)
        titleLabel.maxWidth = FeatureFlags.getScale() * 250
        addChild(titleLabel)
        iconContainer = DisplayObjectContainer()
        addChild(iconContainer)
        // The temperature label sits inside iconContainer with the icons, so hiding the container
        // in onValidate hides both.
        subtitleLabel = LabelFactory.createLabel(textSkin.hugeFontStyle)
        subtitleLabel.text = "?"
        iconContainer.addChild(subtitleLabel)
        infoLabel = LabelFactory.createLabel(textSkin.mediumFontStyle)
        infoLabel.text = Localizer.get("YoWindow Weather")
        infoLabel.alpha = 0.7f
        addChild(infoLabel)
        isInteractive = true
        setLabel(Localizer.get("Loading") + "...")
        // Events arrive untyped and are cast to DeltaEvent, so any other event type would throw
        // ClassCastException.
        progressListener = object : ChangeListener<Any?> {
            fun onDelta(value: DeltaEvent) {
                updateWeather()
            }

            override fun onEvent(numberNumber: Any?) {
                onDelta(numberNumber as DeltaEvent)
            }
        }
        finishListener = ChangeListener { updateStatusText() }
    }

    override fun onAttach() {
        scheduleValidation()
        // The controller is attached before listening, and both updates then run at once so the
        // panel shows the current state without waiting for an event.
        waitController.setAttached(true)
        waitController.deltaDispatcher.add(progressListener)
        progressPage.eventBus.add(finishListener)
        updateStatusText()
        updateWeather()
    }

    override fun onDetach() {
        waitController.deltaDispatcher.remove(progressListener)
        progressPage.eventBus.remove(finishListener)
        waitController.setAttached(false)
    }

    override fun onTaskChanged(oldTask: Task2?, newTask: Task2?) {
        scheduleValidation()
    }

    override fun doDispose() {
        // The controller is disposed before the selector it was built on, then the base class.
        waitController.dispose()
        progressPage.dispose()
        super.doDispose()
    }

    fun resetProgress() {
        progressPage.clearSelection()
    }

    fun requestWeather(id: String) {
        // Once the asynchronous selection finishes, the title and weather are both refreshed.
        progressPage.selectLocationAsync(id) {
            updateStatusText()
            updateWeather()
        }
    }

    private fun updateStatusText() {
        val locationInfo = progressPage.currentInfo
        if (locationInfo == null) {
            titleLabel.text = Localizer.get(waitText)
            return
        }
        var label = locationInfo.displayName
        // With automatic selection the title is left blank instead of showing the location's
        // display name.
        if (progressPage.isAuto) label = ""
        titleLabel.text = label
    }

    private fun updateWeather() {
        // Without a selected location the temperature is blanked and the icons hidden, but layout
        // still reruns to close the gap.
        if (progressPage.selectedId == null) {
            subtitleLabel.text = ""
            weatherIcons?.isVisible = false
            scheduleValidation()
            return
        }
        val weather = waitController.weather
        // Weather counts as present only if hasWeather is true and the temperature is not NaN;
        // otherwise both temperature and icons are hidden.
        val isWeather = !weather.temperature.value.isNaN() && weather.hasWeather
        subtitleLabel.isVisible = isWeather
        if (isWeather) {
            subtitleLabel.text = " " + WeatherText.formatWeatherTemperature(weather, false, false)
        }
        // The icon sprite is created once, on the first update with a selected location, and then
        // reused.
        var weatherIcons = weatherIcons
        if (weatherIcons == null) {
            weatherIcons = WeatherSprite(LandscapeStage.getInstance().requireRoot.createTextures("weather_icons_large"))
            this.weatherIcons = weatherIcons
            iconContainer.addChild(weatherIcons)
        }
        weatherIcons.isVisible = isWeather
        if (isWeather) {
            weatherIcons.updateWeather(weather, waitController.hasPendingChanges())
        }
        scheduleValidation()
    }

    override fun onValidate() {
        val stage = requireStage()
        val density = stage.buffers.density
        val padding = 8 * density
        titleLabel.x = floor((width / 2 - titleLabel.width / 2).toFloat())
        // Aims the title 64 * density plus one padding above the middle, never above one padding.
        // At density 1, height 600 and title height 30: 300 - 30 - 8 - 64 = 198; at height 100 the
        // result is -52, so it clamps to 8.
        val y0 = padding.coerceAtLeast(height / 2 - titleLabel.height - padding - 64 * density)
        var y = y0
        titleLabel.y = floor(y)
        y += titleLabel.height
        // On touch devices the temperature and icons show only in portrait.
        iconContainer.isVisible = !FeatureFlags.isTouch || stage.isPortrait
        if (iconContainer.isVisible) {
            // The temperature takes vertical space only when it is visible and not empty.
            if (subtitleLabel.isVisible && subtitleLabel.text != "") {
                subtitleLabel.x = floor(width / 2 - subtitleLabel.width / 2.toFloat())
                y += padding
                subtitleLabel.y = floor(y)
                y += subtitleLabel.height
            }
            weatherIcons?.let {
                if (it.isVisible) {
                    y += padding
                    // Centring and the advance of y both use 1.4 times the sprite's size, matching
                    // the scale set just below.
                    it.x = floor(width / 2 - it.width * 1.4f / 2.toFloat())
                    it.y = floor(y)
                    it.scaleX = 1.4f
                    it.scaleY = 1.4f
                    it.alpha = 0.8f
                    y += it.height * 1.4f
                }
            }
        }
        y += padding
        infoLabel.x = floor(width / 2 - infoLabel.width / 2.toFloat())
        infoLabel.y = y
        val progressBar = getProgressBar()
        val barWidth = width / 2.toFloat()
        var barX = width / 4.toFloat()
        // The bar is pinned 15 * density above the bottom whatever the content above it. At
        // density 2 and height 800 it sits at y 770 with height 16, and the task label ends one
        // padding above it.
        var barY = height - 15 * density
        val barHeight = padding.toFloat()
        progressBar.x = barX
        progressBar.y = barY
        progressBar.setSize(barWidth, barHeight)
        val label = getLabelField()
        barY -= label.height + padding
        label.x = floor(width / 2 - label.width / 2.toFloat())
        label.y = floor(barY)
    }
}
