package seasons

import app.thunder.ContextDelta
import app.track.TapListener
import app.landscape4.BaseScreen
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle

/**
 * controls any snow landscape element
 */
open class SnowLandscapePart(id: String?, stageProportion: Float) : BaseScreen(id) {
    private var forceSnow = false
    var autoSnow = false
    /** Marks a far part (StationLandscape's river valley); nothing shown reads it. */
    var distant = false
    /** The part's base line (view y, scaled), as the street benches and fences set it; nothing shown reads it (README). */
    private var baseY = Float.NaN

    fun setBaseY(value: Float) {
        baseY = value
    }

    /**
     * null leaves the hit rect of the display object unchanged
     */
    private var hitRect: Rectangle? = null

    private val eventDispatcher = EventDispatcher<Any?>()

    private var groundType = "ground"
    /**
     * NaN means no manual alpha was set, so the display object's own alpha is left as it is.
     */
    private var alpha: Float = Float.Companion.NaN
    private val interactionHandler = TapListener()

    /**
     * when true the display object receives taps
     */
    var interactive: Boolean = false

    init {
        super.setPseudoZ(stageProportion)
    }

    private val interactionListener: TapListener.TapHandler = object : TapListener.TapHandler {
        override fun onTap(e: PointerEvent) {
            getEventDispatcher().dispatch(e)
        }
    }

    override fun onDispose() {
        // A part disposed before it was attached (its landscape's load cancelled) has no tap handler to detach.
        if (!interactionHandler.isAttached) return
        if (interactive) {
            interactionHandler.detach()
        }
    }

    override fun onDelta(delta: ContextDelta) {
        if (!delta.all && !delta.season) return
        updateSnowVisuals()
    }

    protected open fun updateSnowVisuals() {
        val stage = displayObject ?: return
        // In auto mode, only winter selects the "snow" light type; forceSnow selects it in any
        // season.
        val type = if (forceSnow || autoSnow && context.season.id == "winter") "snow" else groundType

        /**
         * have snow options, "snow_mc" is looked up first
         */
        val dob = getContainer()
        // With a dedicated snow child, only the visibility of that child changes and the
        // whole-object color transform below is skipped.
        val snow = dob.getChildByNameOrNull("snow_mc") ?: dob.getChildByNameOrNull("snow")
        if (snow != null) {
            val body = dob.getChildByNameOrNull("body_mc")
                ?: dob.getChildByNameOrNull("body")!!

            /**
             * if season is winter or snow forced - show snow
             */
            val isWinter = context.season.id == "winter"
            // Ignores autoSnow, so winter shows the snow child even when autoSnow is false.
            val showSnow = forceSnow or isWinter
            snow.isVisible = showSnow
            if (!showSnow) {
                applyGroundColor(body, getPseudoZ())
            } else {
                applyColor(snow, getPseudoZ(), "snow")
                applyGroundColor(body, getPseudoZ())
            }
            return
        }

        /**
         * have manually set alpha
         */
        if (!alpha.isNaN()) {
            stage.alpha = alpha
        }

        val colorTransform = stage.requestColorTransform()
        context.applyColor(colorTransform, getPseudoZ(), type)
        stage.applyColorTransform()
    }

    fun getEventDispatcher(): EventDispatcher<Any?> {
        return eventDispatcher
    }

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setHitRect(value: Rectangle?) {
        hitRect = value
    }

    fun setGroundType(value: String) {
        groundType = value
    }

    fun setForceSnow(value: Boolean) {
        forceSnow = value
    }

    override fun onAttach() {
        val stage = displayObject ?: return
        if (stage is DisplayObjectContainer) {
            stage.isInteractive = interactive
            if (interactive) {
                // The hit rect and tap handler are only applied when interactive; doDispose
                // detaches the handler on the same condition.
                hitRect?.let { rect -> stage.hitRect = rect }
                interactionHandler.attach(stage, interactionListener)
            }
        }
        updateSnowVisuals()
    }
}
