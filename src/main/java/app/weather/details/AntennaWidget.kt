/*
 * Shows the name of the weather source on a transparent button with an antenna icon, and hands the
 * weather link's URL to Browser.openUrl when the button is clicked. The button is built lazily on
 * first use. onActivate and onDeactivate add and remove the click listener. onUpdate refreshes the
 * label, the skin and whether the button accepts input, all from the inspector's current weather
 * context.
 */
package app.weather.details

import app.ui.control.RsButton
import app.util.Clock
import app.weather3.WeatherManager
import i18n.Localizer
import config.FeatureFlags as Browser
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.core.YoStage

class AntennaWidget : WeatherWidget () {
    private var antenna: TextureSprite? = null
    private val button: RsButton by lazy { createButton() }
    /**
     * Clicks are ignored while the inspector is not interactive, or when the weather has no link
     * or the link has no URL. Otherwise the open call is posted to the thread controller rather
     * than run inside the click event.
     */
    private val listener = object: ChangeListener<RsButton> {
        fun openLink(s: String) {
            Browser.openUrl(s)
        }

        override fun onEvent(value: RsButton) {
            if (!inspector.isInteractive) return
            val link = inspector.context.weather.link ?: return
            val s = link.url ?: return

            Clock.threadController().post { openLink(s) }
        }
    }

    private fun createButton(): RsButton {
        val stage = inspector.requireStage() as YoStage
        val scale = stage.buffers.scale
        return RsButton().apply {
            name = "RsButtonTransparent"
            initialize()
            inputEnabled = true
            setSkinAlign(0)
            setAlphaKey("alpha")
            setColorKey("color")
            setLabelGap(4 * scale)
            setPadding(1 * scale)
            setMinHeight(0f)
            setMinWidth(0f)
            hitHeight = 50 * scale
        }
    }

    /**
     * The bitmap is fetched from the stage root only on the first call and cached in antenna, so
     * every later update reuses the same sprite; getBitmapOrThrow fails if "antenna" is missing.
     */
    private fun getAntenna(): TextureSprite {
        if (antenna == null) {
            val stage = inspector.requireStage() as YoStage
            antenna = stage.requireRoot.getBitmapOrThrow("antenna").apply {
                setSizeMode(2)
            }
        }

        return antenna!!
    }

    override fun onActivate() {
        // The font style is copied on each activation, so a style change made while the widget was
        // inactive is picked up here.
        button.fontStyle = inspector.fontStyle
        button.clicked.add(listener)
    }

    override fun onDeactivate() {
        button.clicked.remove(listener)
    }

    override fun getView(): DisplayObject = button

    override fun onUpdate() {
        val context = inspector.context
        val weather = context.weather
        val locationInfo = context.location.currentInfo!!
        val station = locationInfo.getStation()
        val providerId = weather.providerId
        val link = weather.link
        // The button accepts input only in the case the listener can act on: a link that has a
        // URL.
        val connected = link != null && link.url != null
        button.isInteractive = connected

        // A known station wins when the weather has no original. Otherwise the short provider name
        // from the id is used. If neither applies the result is null, which is shown as the
        // localized "Unknown".
        val providerName =
            if (station != null && !weather.hasOriginal()) station.name
            else if (providerId != null) WeatherManager.shortProviderName(providerId)
            else null

        val text = providerName ?: Localizer.get("Unknown")
        button.ensureLabel().setText(text)

        val skin = getAntenna()
        button.setSkin(skin)
        button.validate()
    }
}
