/*
 * Draws a bottom strip with two labels over a gradient backdrop. The left label shows either a
 * randomly chosen brand link or the photo author of a picture landscape. The right label shows the
 * weather provider name and opens the provider's link. Listeners on the location, the landscape
 * nest and the current landscape all call invalidate(), and onRedraw then rebuilds text, colors,
 * links and layout from current state. fontStyle must be set before doInit runs, and doInit must
 * run before any redraw or tap, because the labels and the location are lateinit.
 */
package app.copyright

import app.actor.FontStyle
import text.LabelFactory
import app.devtools.LandscapeHud
import config.FeatureFlags
import app.indicators.TopCoverRenderable
import app.landscape4.LandscapeChangeEvent
import app.landscape4.LandscapeView2
import app.location.LocationSelector
import i18n.Localizer
import app.store.CoreModel
import app.util.Clock
import app.ui.control.RsControl
import app.weather3.WeatherText
import kotlin.math.floor
import kotlin.random.Random
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.IconLabel
import yo.lib.mp.model.YoModel
import rs.core.event.SignalListener

class CopyrightBar (private val screen: LandscapeHud) : RsControl() {

    lateinit var fontStyle: FontStyle
    private var brandName: String? = null
    private var linkUrl: String? = null
    private var logo: TextureSprite? = null
    private var activeUrl: String? = null
    private lateinit var location: LocationSelector
    private lateinit var landscape: LandscapeView2
    private lateinit var leftLabel: IconLabel
    private lateinit var providerLabel: IconLabel
    private var compact = false
    /**
     * Starts true, so a first call to setHighlighted(true) returns early and leaves the gradient
     * factors as TopCoverRenderable sets them.
     */
    private var highlighted = true
    /**
     * Added lazily in onRedraw at child index 0, so it sits behind both labels.
     */
    private var gradientBackground: TopCoverRenderable
    private var margin = 0

    init {
        gradientBackground = TopCoverRenderable()
        gradientBackground.setDirection(3)
    }

    /**
     * A highlighted bar always gets the same color, whatever the license state; otherwise the
     * color depends on whether the license is free.
     */
    private fun pickTextColor(): Int {
        val isFreeOrDelayed = YoModel.licenseManager.isFree
        var textColor = if (isFreeOrDelayed) 0xa0a0a0 else 0x505050
        if (highlighted) textColor = 0xcccccc
        return textColor
    }

    /**
     * Moves updateListener from the old object's onBeforeUpdate to the current landscape, so
     * updates from the replaced landscape no longer trigger redraws.
     */
    private fun handleLandscapeSet(e: LandscapeChangeEvent) {
        val landscape = screen.landscape
        e.oldSize?.onBeforeUpdate?.remove(this.updateListener)
        landscape.onBeforeUpdate.add(updateListener)
        this.landscape = landscape
        handleRefresh()
    }

    private fun handleRefresh() {
        invalidate()
    }

    /**
     * The listeners are kept in fields so that doDispose and the other removal calls pass the same
     * instances that were registered.
     */
    private val landscapeListener = { e: LandscapeChangeEvent -> handleLandscapeSet(e) }

    private val updateListener = SignalListener { handleRefresh() }

    private val locationListener = { e: DeltaEvent -> handleLocationEvent(e) }

    private fun handleLocationEvent(e: DeltaEvent) {
        handleRefresh()
    }

    /**
     * The label turns interactive only when the provider's link info carries a URL. The motion
     * listener is added or removed only when that state flips, so repeated redraws never register
     * it twice. An unknown provider id falls back to "default".
     */
    private fun updateProviderLabel() {
        val manager = requireStage().buffers
        val scale = manager.scale
        val info = location.computeController.weather.providerId ?: "default"
        val words = app.weather3.WeatherManager.providerName(info)
        providerLabel.setText(words)
        val nowcast = location.computeController.weather.getLinkInfo()
        val isInteractive = nowcast?.url != null
        if (providerLabel.isInteractive != isInteractive) {
            val control = providerLabel
            if (isInteractive) {
                control.onMotion.add(providerMotionListener)
            } else {
                control.onMotion.remove(providerMotionListener)
            }
            control.isInteractive = isInteractive
            control.buttonMode = isInteractive
            // Sets a minimum touch target of 44 units times the scale, e.g. 88 at scale 2.
            control.minTouchSize = 44 * scale
            val color = pickTextColor()
            control.multColor = color
        }
    }

    private fun updateLabelColors() {
        val color = pickTextColor()
        leftLabel.multColor = color
        providerLabel.multColor = color
    }

    /**
     * On left social networks motion.
     */
    private val leftMotionListener: ChangeListener<PointerEvent> = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            // A multi-pointer gesture is consumed and never opens a link.
            if (value.getPointerCount() > 1) {
                value.consumed = true
                return
            }
            // Only a finished, uncancelled release still over the label counts as a tap.
            if (!value.isUpAction || value.isCancelAction) return
            if (!leftLabel.isHit) return
            val url = activeUrl
            if (url != null) {
                // Opening the URL is posted to the main thread rather than run inside event
                // dispatch.
                Clock.mainThread().post { FeatureFlags.openUrl(url) }
            }
        }
    }

    private val providerMotionListener: ChangeListener<PointerEvent> = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (value.getPointerCount() > 1) {
                value.consumed = true
                return
            }
            if (!value.isUpAction || value.isCancelAction) return
            if (!providerLabel.isHit) return
            // The link info is read again at tap time, so it reflects the current weather rather
            // than the last redraw.
            val info = location.computeController.weather.getLinkInfo()
            if (info != null) {
                val url = info.url
                if (url == null) {
                    severe("url missing")
                    return
                }
                Clock.mainThread().post { FeatureFlags.openUrl(url) }
            }
        }
    }

    override fun doDispose() {
        screen.landscapeNest.changed.removeListener(landscapeListener)
        leftLabel.onMotion.remove(leftMotionListener)
        location.eventBus.removeListener(locationListener)
        landscape.onBeforeUpdate.remove(updateListener)
    }

    /**
     * Gets the location and the current landscape from the screen, subscribes to their change
     * signals, then creates both labels.
     */
    override fun doInit() {
        location = screen.view.momentSession.model
        location.eventBus.addListener(locationListener)
        val landscapeController = screen.landscapeNest
        landscape = landscapeController.landscape
        landscapeController.changed.addListener(landscapeListener)
        landscape.onBeforeUpdate.add(updateListener)
        // Randomly pick which social page the left label links to
        val rand = Random
        // This value decides the non-Russian choice; the Russian branch draws its own separate
        // number.
        val value = rand.nextFloat()
        val locale = Localizer.currentLocale()
        val lang = Localizer.getLanguage(locale)
        val isRussian = lang == "ru"
        var brandName: String? = null
        var linkUrl: String? = null
        var iconName: String? = null
        // Russian locale: a 50% chance of the one localized link, and the fallback otherwise.
        if (isRussian) {
            if (rand.nextFloat() < 0.5) {
                brandName = "Skyview"
                linkUrl = "https://vk.com/skyview"
                iconName = "vk-logo"
            }
        }
        else {
            // Each 0.2 band of value picks one social link. For example, value 0.5 picks the third
            // link, and value 0.85 matches no band and falls through to the fallback.
            if (value < 0.2) {
                brandName = "Skyview"
                linkUrl = "https://reddit.com/r/Skyview"
                iconName = "reddit-logo"
            }
            else
            if (value < 0.4) {
                brandName = "Skyview"
                linkUrl = "https://instagram.com/skyview"
                iconName = "instagram-logo"
            }
            else
            if (value < 0.6) {
                brandName = "Skyview"
                linkUrl = "https://facebook.com/skyview"
                iconName = "fb-logo"
            }
            else
            if (value < 0.8) {
                brandName = "Skyview"
                linkUrl = "https://x.com/skyview"
                iconName = "x-logo"
            }
        }
        // The fallback sets no iconName, so logo stays null and the left label shows text only.
        if (brandName == null) {
            brandName = "Skyview.example"
            linkUrl = "http://skyview.example?ref=android"
        }
        this.brandName = brandName
        this.linkUrl = linkUrl
        this.logo = if (iconName != null) requireStage().requireRoot.getBitmap(iconName) else null
        val scale = requireStage().buffers.scale
        // The margin is truncated to whole units, e.g. scale 1.5 gives 6.
        margin = (4 * scale).toInt()
        val labelFactory = LabelFactory

        var label: IconLabel
        label = IconLabel(null, labelFactory.create(fontStyle))
        leftLabel = label
        addChild(label)
        label.isInteractive = true
        label.name = "socialLink"
        label.buttonMode = true
        label.minTouchSize = 44 * scale
        label.onMotion.add(leftMotionListener)

        if (FeatureFlags.isTablet) {
            label.setIconSize(12 * scale)
        }

        // Weather provider label
        val providerStyle = labelFactory.create(fontStyle)
        label = IconLabel(null, providerStyle)
        providerLabel = label
        addChild(providerLabel)
        providerLabel.isInteractive = true
        providerLabel.buttonMode = true
        providerLabel.minTouchSize = 44 * scale
        if (FeatureFlags.isTablet) {
            label.setGap(12 * scale)
        }
        providerLabel.onMotion.add(providerMotionListener)

        // Applies the starting colors before the first redraw.
        updateLabelColors()
    }

    /**
     * Returns 1 when not highlighted, so the bar's gradient has no effect on callers that scale by
     * it.
     */
    fun getGradientScale() = if (highlighted) gradientBackground.getSecondFactor() else 1f

    /**
     * When turned on, the two factors are split 0.65 and 0.35 so they sum to 1; when turned off,
     * both are zeroed.
     */
    fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        if (value) {
            gradientBackground.factors[0] = 0.65f
            gradientBackground.factors[1] = 1 - gradientBackground.factors[0]
        } else {
            gradientBackground.factors[0] = 0f
            gradientBackground.factors[1] = 0f
        }
        invalidate()
    }

    /**
     * Starts each redraw from the brand defaults for text, icon and URL, then applies any
     * overrides, so an override from an earlier landscape never lingers.
     */
    override fun onRedraw() {
        updateLabelColors()
        if (gradientBackground.parent == null) addChildAt(gradientBackground, 0)
        gradientBackground.x = 0f
        gradientBackground.y = 0f
        gradientBackground.setSize(width.toInt(), height.toInt())
        val scale = requireStage().buffers.scale
        val dy = 0 * scale
        val textView = leftLabel
        var linkText = brandName
        var icon = logo
        activeUrl = linkUrl
        val landscape = screen.landscape
        val landscapeInfo = landscape.getInfo()
        // A landscape with no info at redraw time is treated as fatal, and the exception message
        // records its disposed and started state.
        if (landscapeInfo == null) {
            val isDisposed = landscape.isDisposed
            val isInitialised = landscape.isStarted()
            throw RuntimeException(
                "landscapeInfo is null, landscape=" + landscape
                        + ", landscape.isDisposed()=" + isDisposed
                        + ", landscape.isInitialised()=" + isInitialised
            )
        }
        // For a picture landscape that has a photo author, the author's name replaces the brand
        // text and icon, and the photo URL replaces the link.
        if (landscapeInfo.manifest.type == "picture") {
            val viewInfo = landscape.getView().viewInfo.manifest
            val photoAuthor = viewInfo.getPhotoAuthor()
            if (photoAuthor != null) {
                activeUrl = viewInfo.getPhotoUrl()
                // A photo URL containing either of two host substrings is dropped when the account
                // or the region is restricted; the author's name stays.
                if (activeUrl != null && (activeUrl!!.contains("pixabay") || activeUrl!!.contains("pexels"))) {
                    val restricted = YoModel.licenseManager.isRussiaAccountEstimation || !CoreModel.isNotRestrictedRegion()
                    if (restricted) {
                        activeUrl = null
                    }
                }
                icon = null
                linkText = photoAuthor
            }
        }
        // In a restricted region no left link or icon is shown in any case, but the text is still
        // drawn.
        if (!CoreModel.isNotRestrictedRegion()) {
            activeUrl = null
            icon = null
        }
        val x = floor(margin.toFloat())
        // In compact mode the left label is hidden, and the provider label takes its place at the
        // left margin.
        textView.isVisible = !compact
        if (textView.isVisible) {
            textView.setText(linkText)
            textView.setIcon(icon)
            if (icon != null) textView.setGap(4 * scale)
            textView.validate()
            textView.x = x
            // Bottom-aligns the label. dy is always 0, so y is floor(height - label height), e.g.
            // floor(40 - 14.5) = 25.
            val y = floor((height + dy - textView.height).toDouble())
            textView.y = y.toFloat()
        }
        val providerLabel = this.providerLabel
        updateProviderLabel()
        providerLabel.validate()
        // Right-aligns the provider label inside the margin, e.g. width 400, label width 120,
        // margin 6 gives x = 274.
        var xn2_ = width - providerLabel.width - margin
        val xn2 = floor(xn2_.toDouble())
        providerLabel.x = xn2.toFloat()
        if (compact) providerLabel.x = x
        val y2 = floor(dy + height - providerLabel.height)
        providerLabel.y = y2.toFloat()
    }

    /**
     * The skin name comes from barName, which is fixed to the class's own name.
     */
    override val skinName: String
        get() = barName

    private var barName = "CopyrightBar"
}
