/*
 * Shows the weather provider or station name as a transparent button with an antenna icon that
 * opens the provider's link when tapped. The button and its click listener are built in init, so
 * getView works before attach. onAttach subscribes the listener and applies the small font style,
 * and onDetach unsubscribes it. update() hides the button when there is no weather or the weather
 * is forced.
 */
package app.weather.cards

import app.dpi.LandscapeStage
import app.ui.control.RsButton
import app.util.Clock
import app.weather3.WeatherManager
import config.FeatureFlags
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite

class ProviderPart() : InspectorPart() {
    private val button: RsButton
    private val listener: ChangeListener<RsButton>
    private var antennaIcon: TextureSprite? = null

    /**
     * The antenna texture is fetched from the stage root on first use and cached for later
     * updates.
     */
    private fun getAntennaIcon(): TextureSprite {
        val antennaIcon = antennaIcon
        if (antennaIcon != null) return antennaIcon
        val stage = LandscapeStage.getInstance()
        val texture = stage.requireRoot.getBitmapOrThrow("antenna")
        texture.setSizeMode(2)
        this.antennaIcon = texture
        return texture
    }

    override fun onAttach() {
        button.clicked.add(listener)
        button.fontStyle = inspector.smallFontStyle
    }

    override fun onDetach() {
        button.clicked.remove(listener)
    }

    override fun getView(): DisplayObject {
        return button
    }

    override fun update() {
        val model = inspector.momentModel
        val weatherInfo = model.weather
        // checkNotNull throws IllegalStateException when there is no current location info, even
        // when the button would end up hidden.
        val station = checkNotNull(model.location.currentInfo).getStation()
        var isVisible = weatherInfo.hasWeather && !weatherInfo.isForced
        if (isVisible) {
            val weatherProvider = weatherInfo.providerId
            val provider = weatherInfo.link
            // The button only reacts to taps when the link has a URL; a null link also leaves it
            // non-interactive.
            button.isInteractive = provider?.getUrl() != null
            // A station name is used only when the weather has no original. Otherwise the
            // provider's short name is shown, or the localized "Unknown" when neither is
            // available.
            val label = (if (station != null && !weatherInfo.hasOriginal())
                station.name else weatherProvider?.let { WeatherManager.shortProviderName(it) }) ?: Localizer.localize("Unknown")
            button.ensureLabel().setText(label)
            button.setSkin(getAntennaIcon())
            button.validate()
        }
        button.isVisible = isVisible
    }

    init {
        val density = Stage.current.buffers.density
        val button = RsButton()
        button.name = "RsButtonTransparent"
        button.initialize()
        button.inputEnabled = true
        button.setSkinAlign(0)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.setLabelGap(4 * density)
        button.setPadding(1 * density)
        button.setMinHeight(0f)
        button.setMinWidth(0f)
        button.hitHeight = 50 * density
        this.button = button
        this.listener = object : ChangeListener<RsButton> {
            override fun onEvent(value: RsButton) {
                // Clicks are ignored while the inspector is not interactive or when there is no
                // link. Opening the URL is posted to the clock's thread controller, which logs
                // instead when the URL is null.
                if (!inspector.isInteractive) return
                val providerInfo = inspector.momentModel.weather.link ?: return
                val url = providerInfo.getUrl()
                Clock.threadController().post {
                    if (url == null) {
                        severe("url missing")
                    } else {
                        FeatureFlags.openUrl(url)
                    }
                }
            }
        }
    }
}
