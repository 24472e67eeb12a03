/*
 * Lets the user set a landscape's horizon level by dragging a bubble thumb over the GL screen. On
 * GL start it freezes the landscape, shows the glass, and inserts a translucent green quad, a
 * message label and the thumb just above the glass. On GL finish it restores the saved flags and
 * removes those children. Pointer events on the thumb set value, whose setter clamps the level,
 * relays out and posts the unscaled level into the manifest. doLayout fits the whole view to the
 * screen and draws the quad below the level line.
 */
package yo.lib.mp.window.edit

import android.view.MotionEvent
import app.util.Clock

import app.dpi.LandscapeStage

import app.geometry.Vec2

import app.ui.control.RsButton

import i18n.Localizer

import rs.core.event.ChangeListener
import rs.core.logMessage
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite

import yo.lib.mp.model.landscape.LandscapeTransform

// Class to set landscape horizon level
class HorizonPage : GlPage(title = Localizer.translate("Horizon Level")) {
    /**
     * Bounds in view pixels: doGlStart resets them to 0 and view.height2.
     */
    private var minValue: Int = 0
    private var maxValue: Int = 100


    private lateinit var thumb: TextureSprite
    /**
     * Parallax and auto-fit settings saved in doGlStart so that doGlFinish can put them back.
     */
    private var oldIsParallaxEnabled: Boolean = false

    private var oldToFitViewportWidth: Boolean = false

    private val landContainer: DisplayObjectContainer
        get() = landscape.scene.getContainer()
    private val levelQuad by lazy {
        ColorRectangle()
    }
    var value: Int = 0
        set(value) {
            // The equality check runs before clamping, so with maxValue 600 an assignment of 999
            // still stores 600, relays out and writes to the manifest.
            if (field == value) return;
            field = value
            if (value < minValue) field = minValue
            if (value > maxValue) field = maxValue
            layout()

            // update yo model
            val f = field / landscape.getView().scaleFactor
            val info = landscape.requireInfo().mainInfo
            val manifest = info.manifest
            // The manifest edit, delta flag and apply run on the Clock thread rather than in the
            // setter's caller.
            Clock.threadController.post {
                manifest.modifySealed {
                    manifest.defaultView.horizonLevel = f.toInt()
                }
                info.requestDelta().manifest = true
                info.apply()
            }
        }

    private var dragStartPoint: Vec2? = null

    private var lastPressPoint: Vec2? = null

    private val messageLabel: RsButton by lazy {
        RsButton().apply {
            this.name = "message-label"
            initialize()
            ensureLabel().setText(Localizer.translate("Set horizon level"))
        }
    }
    /**
     * Cancel is handled like an up; down and up events are consumed, move events are not.
     */
    private val onMotionSignal = object : ChangeListener<PointerEvent> {
        override fun onEvent(event: PointerEvent) {
            if (event.action == MotionEvent.ACTION_CANCEL) {
                onCancel(event)
            } else if (event.isDownAction) {
                event.consumed = true
                onTouchBegan(event)
            } else if (event.isMoveAction) {
                onTouchMove(event)
            } else if (event.isUpAction) {
                event.consumed = true
                onTouchEnd(event)
            }
        }
    }

    private fun onCancel(event: PointerEvent) {
        onTouchEnd(event)
    }

    private fun onTouchBegan(event: PointerEvent) {
        val vec2 = Vec2(event.x, event.y)
        dragStartPoint = vec2
        // Only a press with isSecondaryPressed moves the level; dragStartPoint is recorded either
        // way.
        if (event.isSecondaryPressed) {
            lastPressPoint = vec2
            reflectPress(vec2)
        }
    }

    private fun onTouchEnd(event: PointerEvent) {
        // reject last point
        lastPressPoint = null
        // show message label
        messageLabel.isVisible = true
        screen.bottomContainer.isVisible = true
        layout()
        Clock.threadController.post {
            host.requestSave()
        }
    }

    private fun onTouchMove(event: PointerEvent) {
        if (event.isSecondaryPressed) {
            val vec2 = Vec2(event.x, event.y)
            lastPressPoint = vec2
            reflectPress(vec2)
        }
    }

    private fun reflectPress(point: Vec2) {

        var p = Vec2()
        p.set(point)
        // The press is mapped into the land container's local space, and its y becomes the level;
        // doLayout maps it back with localToGlobal.
        landContainer.globalToLocal(p, p)
        value = p.components[1].toInt()

        // hide message label
        messageLabel.isVisible = false
        screen.bottomContainer.isVisible = false
    }

    override fun doLayout() {
        val parent = thumb
        // The global origin is mapped into thumb-local space, so the hit rect starts at the
        // screen's left edge and spans the full screen width, letting a touch anywhere along that
        // band hit the thumb.
        var p = Vec2(0f, 0f)
        parent.globalToLocal(p, p)
        val b = Rectangle(p.components[0], 0f, screen.width, thumb.height)
        thumb.hitRect = b

        val transform = LandscapeTransform()
        // Fits the whole view inside the screen: a 1000x500 screen and a 2000x800 view give
        // min(0.5, 0.625) = 0.5, with the pan reset to zero.
        transform.scale =
            minOf(screen.width / landscape.getView().width2, screen.height / landscape.getView().height2)
        transform.pan.components[0] = 0f
        transform.pan.components[1] = 0f
        landscape.getView().userTransform = transform

        p = Vec2()
        if (lastPressPoint != null) {
            p.set(lastPressPoint!!)
            screen.globalToLocal(p, p)
            thumb.x = p.components[0]
        } else {
            thumb.x = screen.width / 2
        }

        p.components[0] = 0f
        p.components[1] = value.toFloat()
        val landContainer = landContainer
        landContainer.localToGlobal(p, p)

        levelQuad.x = 0f
        levelQuad.y = p.components[1]
        // The quad runs from the level line down to the bottom of the nest.
        levelQuad.setSize(screen.width, landscapeNest.height - p.components[1])

        thumb.y = p.components[1]

        messageLabel.refresh()
        messageLabel.x = screen.width / 2 - messageLabel.width / 2
        messageLabel.y = p.components[1] - thumb.height / 2 - messageLabel.height
        // prevent overlap of message label and bottom controls
        val bottom = screen.bottomContainer.y - screen.margin
        if (messageLabel.y + messageLabel.height > bottom) {
            messageLabel.y = bottom - messageLabel.height
        }
    }

    override fun doGlStart() {
        super.doGlStart()

        screen.overlayContainer.isVisible = false
        landscapeNest.setTransformEnabled(false)
        val cameraController = landscape.cameraController
        cameraController.getInputController().getDragController().setEnabled(false)
        oldIsParallaxEnabled = landscape.context.isParallaxEnabled
        landscape.context.isParallaxEnabled = false
        val view = landscape.getView()
        oldToFitViewportWidth = view.isAutoFit
        view.isAutoFit = false

        screen.setGlassVisible(true, 2)

        // Quad, label and thumb go in right after the glass in that order, so the thumb draws
        // above the label and the quad lowest of the three.
        var glassIndex = screen.children.indexOf(glass)
        levelQuad.color = 0x73D569
        levelQuad.alpha = 0.5f
        screen.addChildAt(levelQuad, ++glassIndex)

        val stage = LandscapeStage.getInstance()
        thumb = stage.requireRoot.getBitmapOrThrow("horizon_bubble")
        val thumb = thumb
        thumb.pivotX = checkNotNull(thumb.textureRegion).frame.width / 2f
        thumb.pivotY = checkNotNull(thumb.textureRegion).frame.height / 2f

        thumb.isInteractive = true
        thumb.onMotion.add(onMotionSignal)

        screen.addChildAt(messageLabel, ++glassIndex)
        screen.addChildAt(thumb, ++glassIndex)

        minValue = 0
        maxValue = view.height2
        val viewInfo = view.viewInfo
        val manifest = viewInfo.manifest
        // The stored level is unscaled, so multiplying by scaleFactor mirrors the setter's
        // division; a negative stored level falls back to 80% of the view height, e.g. 480 for
        // height2 600.
        var levelValue = (view.scaleFactor * manifest.horizonLevel).toInt()
        logMessage("view.manifest.level=" + levelValue)
        if (levelValue < 0) levelValue = (maxValue * 0.8f).toInt()

        // Assigning through the setter clamps and writes the level back to the manifest; the fresh
        // thumb is laid out here, as the setter skips a level equal to the last one.
        value = levelValue
        layout()

        Clock.threadController.post {
            host.requestSave()
        }
    }

    override fun doGlFinish() {
        // Undoes each change from doGlStart; the motion listener is removed from the thumb before
        // the thumb leaves the screen.
        screen.overlayContainer.isVisible = true
        landscapeNest.setTransformEnabled(true)
        val cameraController = landscape.cameraController
        cameraController.getInputController().getDragController().setEnabled(true)
        landscape.context.isParallaxEnabled = oldIsParallaxEnabled
        landscape.getView().isAutoFit = oldToFitViewportWidth
        screen.setGlassVisible(false)

        screen.removeChild(levelQuad)
        thumb.onMotion.remove(onMotionSignal)

        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }
}
