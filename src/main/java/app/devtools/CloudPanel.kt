/*
 * A header button that shows the current location name, an optional district line, a geo-location
 * arrow and, in some modes, a search icon, laid out in one horizontal row inside a skinned
 * container. layoutContent rebuilds its text and icon visibility. That happens when children are
 * added, when interactivity or the highlight changes, and on every change of the session model
 * while the panel is on stage. Pointer events drive a hover and pressed state. A release over the
 * button, or a key activation, dispatches onPressed. Colours come from the stage buffers unless
 * the interactive flag is set, so a stage must be attached before colours are applied.
 */
package app.devtools

import i18n.Localizer
import report.ErrorReporter
import text.LabelFactory
import text.TextField
import app.geometry3.HorizontalLayout
import app.geometry3.VerticalLayout
import app.property.DisplayProperties
import app.ui.control.HighlightWidget
import animation.ValueAnimator2
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import theme.attributes.HostView

class CloudPanel(private val view: HostView) : SkinnedContainer(ContainerFactory.build()) {

    companion object ContainerFactory {
        /**
         * Builds the content row handed to the superclass constructor. The init block fetches it
         * back through content and casts its layout to HorizontalLayout, so the two must stay in
         * step.
         */
        private fun build(): LayoutContainer {
            val layout = HorizontalLayout()
            layout.setVerticalAlign(2)
            val container = LayoutContainer(layout)
            container.name = "container"
            return container
        }
    }

    private var hovered = false
    private var highlighted = false
    /**
     * Returned as skinName, so the skin is looked up under this value.
     */
    private var debugName = "LocationButton"
    /**
     * Width budget from the last layoutContent call; NaN until the first layout.
     */
    private var maxWidth = Float.NaN
    @JvmField
    var onPressed: EventDispatcher2 = EventDispatcher2()
    /**
     * Last target given to setTargetY; NaN means no target yet, so the first call places the panel
     * without animating.
     */
    private var lastY = Float.NaN
    /**
     * Buffer key that applyColors reads whenever the interactive flag is off; it must be set by
     * then or checkNotNull throws.
     */
    private var alphaKey: String? = null

    /**
     * Same rule as alphaKey: it must be set before colours are applied with the interactive flag
     * off.
     */
    private var colorKey: String? = null

    /** The corner radius a screen gives the panel; the skin draws its own shape, so it is kept only. */
    var radius = 0f

    private val motionTween = lazy { this.createMotionTween() }

    private val locationContainer: LayoutContainer

    private val locationLabel: TextField

    private val locationSubLabel: TextField
    private val geoIcon: TextureSprite
    private var searchIcon: TextureSprite? = null

    /**
     * Re-lays out the text on every change of the session model; it is registered only while the
     * panel is on stage.
     */
    private val locationListener = ChangeListener { _: DeltaEvent -> layoutContent() }

    private val colorListener = ChangeListener<Any?> {
        refreshColors()
    }

    /**
     * Maps pointer actions onto the hover helpers. Down enters hover and presses if hit, move
     * re-evaluates pressed, and up leaves hover and fires release when the pointer is still over
     * the panel.
     */
    private val motionListener = object : ChangeListener<Any> {
        override fun onEvent(e: Any) {
            onMotionEvent(e as PointerEvent)
        }

        fun onMotionEvent(event: PointerEvent) {
            if (isInteractive) {
                // An action index above 1 counts as an extra pointer: hover is dropped and the
                // event is cancelled instead of being routed.
                if (event.getActionIndex() > 1) {
                    applyHover(false)
                    event.setCancelled(true)
                } else {
                    if (event.isDownAction) {
                        hoverEnterAction()
                    } else if (event.isMoveAction) {
                        hoverUpdateAction()
                    } else if (event.isUpAction) {
                        hoverExitAction()
                    }
                }
            }
        }
    }

    /**
     * Row order is geo icon, then the label column, then the optional search icon, which matches
     * the width deductions in layoutContent.
     */
    init {
        isInteractive = true
        setFocusRequested(true)
        inputEnabled = true
        val atlas = view.stage.requireRoot
        val uiManager = view.stage.buffers
        val density = uiManager.density
        val content = checkNotNull(this.content) as LayoutContainer
        val contentLayout = content.getLayout() as HorizontalLayout
        contentLayout.setGap(8 * density)
        val padding = 16 * density
        contentLayout.setPaddingLeft(padding)
        contentLayout.setPaddingRight(padding)
        geoIcon = TextureSprite(atlas.getRegionOrThrow("geo-location-arrow"))
        content.addChild(geoIcon)
        val fontStyles = uiManager.requireRootControl
        val locationLayout = VerticalLayout()
        // A small negative gap pulls the district line up under the main label; at density 2 the
        // lines overlap by 4 units.
        locationLayout.setGap(density * -2f)
        locationLayout.setAlign(4)
        locationContainer = LayoutContainer(locationLayout)
        locationContainer.name = "location"
        content.addChild(locationContainer)
        locationLabel = LabelFactory.create(fontStyles.largeFontStyle)
        locationLabel.text = "?"
        locationContainer.addChild(locationLabel)
        locationSubLabel = LabelFactory.create(fontStyles.smallFontStyle)
        locationSubLabel.text = "?"
        // Stays hidden until layoutContent finds a district name for a non-automatic selection.
        locationSubLabel.isVisible = false
        locationContainer.addChild(locationSubLabel)
        invalidateChildren()
        // The search icon exists only in this view and display combination; elsewhere searchIcon
        // stays null and every later use goes through a null check.
        if (view.mode != 2 && view.screen.displayMode == 0) {
            val icon = TextureSprite(atlas.getRegionOrThrow("search"))
            searchIcon = icon
            content.addChild(icon)
        }
    }

    /**
     * The flag is set even while detached, so a later unhighlight still succeeds, but the skin
     * animation starts only on stage.
     */
    fun highlight() {
        highlighted = true
        if (stage == null) return
        val highlightWidget = defaultSkin as HighlightWidget
        highlightWidget.startHighlight()
        layoutContent()
    }

    /**
     * Called when not highlighted, it logs a severe message and changes nothing.
     */
    fun unhighlight() {
        if (!highlighted) {
            rs.core.severe("Not in highlight state")
            return
        }
        highlighted = false
        val highlightWidget = defaultSkin as HighlightWidget
        highlightWidget.stopHighlight()
        layoutContent()
    }

    fun getLabel(): TextField {
        return locationLabel
    }

    /**
     * These setters only store the key; colours change on the next applyColors call.
     */
    fun setAlphaKey(key: String?) {
        if (alphaKey == key) return
        alphaKey = key
    }

    fun setColorKey(key: String?) {
        if (colorKey == key) return
        colorKey = key
    }

    /**
     * Repeating the current target is ignored. A running tween is ended before it is retargeted
     * and reset, so a new target never blends with an old motion.
     */
    fun setTargetY(y: Float) {
        val lastY1 = lastY
        if (lastY1 == y) return
        if (lastY1.isNaN()) {
            this.y = y
        }
        lastY = y
        motionTween.value.setFloatValues(y)
        if (motionTween.value.isRunning) {
            motionTween.value.end()
        }
        motionTween.value.reset()
    }

    /**
     * Recomputes the width budget, label texts and visibilities, then pushes layout updates from
     * the label column up to the content and this container. It needs a stage because density is
     * read from it.
     */
    fun layoutContent() {
        val selector = view.momentSession.model
        val data = selector.getParentInfo()
        val dpi = requireStage().buffers.density
        val gap = 8 * dpi
        // Example at density 2: the budget starts at 800. A 48-wide search icon with a 2×24 margin
        // brings it to 704, and a 40-wide geo icon with a 16 gap brings it to 648.
        var maxWidth = 400 * dpi.toFloat()
        val margin = 12 * dpi
        searchIcon?.let {
            maxWidth -= it.width + margin * 2
        }
        if (geoIcon.isVisible) {
            maxWidth -= geoIcon.width + gap
        }
        this.maxWidth = maxWidth
        // Below 10 the layout is still applied; the report only records the sizes involved.
        if (maxWidth < 10) {
            ErrorReporter.report(IllegalStateException("HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth, getIconWidth()=${width}, gap=$gap, searchIcon=${searchIcon?.width ?: "null"}, geoLocationIcon=${geoIcon.width}"))
        }
        locationLabel.maxLines = 2
        var text = data?.getName() ?: "?"
        // In automatic mode an interactive panel shows a prompt instead of the place name.
        if (selector.isAuto && isInteractive) {
            text = Localizer.localize("Tap to search for a location")
        }
        if (locationLabel.text != text) {
            locationLabel.text = text
        }
        var subtext = selector.currentInfo?.getDistrictName()
        // The district line is shown only for a place that is not chosen automatically and has a
        // district name.
        val showSubLabel = subtext != null && !selector.isAuto
        if (locationSubLabel.isVisible != showSubLabel) {
            locationSubLabel.isVisible = showSubLabel
        }

        val nonEmptyLabel = text
        val wrapWidth = maxWidth
        DisplayUtil.wrapTextToField(locationLabel, nonEmptyLabel, wrapWidth)
        if (locationSubLabel.isVisible) {
            val nonEmptySubLabel = subtext
            val subWrapWidth = maxWidth
            DisplayUtil.wrapTextToField(locationSubLabel, nonEmptySubLabel, subWrapWidth)
        }
        locationContainer.scheduleUpdate()
        locationContainer.refresh()
        // The geo arrow shows only while the selector is refreshing, and the search icon follows
        // interactivity.
        geoIcon.isVisible = selector.isRefreshing
        searchIcon?.isVisible = isInteractive
        applyColors()
        checkNotNull(this.content).scheduleUpdate()
        checkNotNull(this.content).refresh()
        invalidateChildren()
        refresh()
    }

    /**
     * An attached stage is a precondition here, because layoutContent reads the stage density.
     */
    override fun doAfterChildrenAdded() {
        if (stage == null) {
            throw IllegalStateException("stage is null")
        }
        layoutContent()
    }

    override fun doSetInteractive(value: Boolean) {
        if (stage == null) return
        layoutContent()
    }

    /**
     * These listeners are removed in doStageRemoved using the same objects, so the two methods
     * must stay paired to avoid duplicate or lingering subscriptions.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val buffers = checkNotNull(stage).buffers
        buffers.changeEvent.addListener(colorListener)
        onMotion.addListener(motionListener)
        view.momentSession.model.onChange.add(locationListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val buffers = checkNotNull(stage).buffers
        buffers.changeEvent.removeListener(colorListener)
        onMotion.removeListener(motionListener)
        view.momentSession.model.onChange.remove(locationListener)
    }

    /**
     * Keyboard activation acts like a pointer release over the panel and marks the event consumed.
     */
    override fun onKeyActivate(e: KeyEvent) {
        release()
        e.consumed = true
    }

    override fun onKeyOther(e: KeyEvent) {
    }

    override val skinName: String get() {
        return debugName
    }

    private fun applyHover(value: Boolean) {
        setHover(value)
    }

    /**
     * Pressed follows hover only while the pointer is over the panel. When hover does not change,
     * pressed is left as it is.
     */
    private fun setHover(value: Boolean) {
        if (hovered == value) return
        hovered = value
        setPressed(value && isHit)
    }

    private fun enterHover() {
        setHover(true)
    }

    /**
     * Leaving hover clears pressed first; the press counts only if the pointer is released while
     * over the panel.
     */
    private fun exitHover() {
        setHover(false)
        if (!isHit) return
        release()
    }

    private fun updateHoverState() {
        setPressed(hovered && isHit)
    }

    private fun hoverEnterAction() {
        enterHover()
    }

    private fun hoverExitAction() {
        exitHover()
    }

    private fun hoverUpdateAction() {
        updateHoverState()
    }

    private fun refreshColors() {
        applyColors()
    }

    /**
     * The highlight ends before dispatch, so onPressed listeners see the panel already
     * unhighlighted.
     */
    private fun release() {
        if (highlighted) {
            unhighlight()
        }
        onPressed.dispatch()
    }

    /**
     * Every visible part gets the same colour and alpha, so the panel dims or tints as a whole.
     */
    private fun applyColors() {
        val stage = checkNotNull(stage)
        val buffers = stage.buffers
        // With the interactive flag set, the panel is drawn white and opaque, and the buffer keys
        // are not read.
        val color = if (isInteractiveFlag()) 0xffffff else buffers.getInt(checkNotNull(colorKey))
        val alpha = if (isInteractiveFlag()) 1f else buffers.getFloat(checkNotNull(alphaKey))
        // A disabled world halves the alpha; for example, a buffer alpha of 0.8 becomes 0.4.
        val finalAlpha = if (isWorldEnabled) alpha else alpha * 0.5f
        locationLabel.multColor = color
        locationLabel.alpha = finalAlpha
        locationSubLabel.multColor = color
        locationSubLabel.alpha = finalAlpha
        geoIcon.color = color
        geoIcon.alpha = finalAlpha
        searchIcon?.let { searchIcon ->
            searchIcon.color = color
            searchIcon.alpha = finalAlpha
        }
    }

    /**
     * Colours depend on this flag, so they are reapplied at once, which needs an attached stage.
     */
    override fun setInteractiveFlag(value: Boolean) {
            super.setInteractiveFlag(value)
            applyColors()
        }

    private fun createMotionTween(): ValueAnimator2 {
        val t = DisplayProperties.yProperty(this)
        t.setDuration(250)
        return t
    }
}
