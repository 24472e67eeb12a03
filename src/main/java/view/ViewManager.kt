package view

import app.landscape4.BaseScreen
import sky.SkyScreen
import lightening.LighteningBox
import rs.lib.mp.pixi.Stage

/**
 * A part of the landscape view (LandscapeView adds it beside its sky parts) that tells which sky
 * is current: the sky part the view added last, whose skin the view sizes to the screen.
 */
open class ViewManager : BaseScreen() {
    fun current(): SkyScreen = requireParent().children.last { it is SkyScreen } as SkyScreen

    private val inputController = InputController()

    /** The camera's input; nothing in the project drags the camera, so its drag only keeps whether it is on. */
    fun getInputController(): InputController = inputController

    class InputController {
        private val dragController = DragController()

        fun getDragController(): DragController = dragController
    }

    class DragController {
        private var enabled = true

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }

    /** The stage the view is drawn on. */
    fun getStage(): Stage = requireStage()

    /** What the camera looks at, as the village's staged shots reach it: the sky's lightning box and the camera's track. */
    val landscapeContent = LandscapeContent()

    inner class LandscapeContent {
        /** The sky's lightning bolts' box (the autumn shot puts its own bolts in it). */
        val childContainer: LighteningBox
            get() = checkNotNull(landscape.getView().getSkin().sky).getChildByName("lightening") as LighteningBox

        private val track = Track()

        fun getTrack(): Track = track
    }

    /** The camera's track for a video shot (its speed, range, easing and direction): kept; how the camera runs it is shown nowhere. */
    class Track {
        private var isReversed = false
        private var speed = 0f
        private var range = 0f
        private var easing = 0f

        fun setReversed(value: Boolean) {
            isReversed = value
        }

        fun setSpeed(value: Float) {
            speed = value
        }

        fun setRange(value: Float) {
            range = value
        }

        fun setEasing(value: Float) {
            easing = value
        }
    }

    /** The view's scene as the promo scenes reach it: they hide its controls' group, in which no file shows a control. */
    val scene = Scene()

    class Scene {
        val controls = Controls()
    }

    class Controls {
        val controllerGroup = ControllerGroup()
    }

    class ControllerGroup {
        private var shown = true

        fun isVisible(): Boolean = shown

        fun setVisible(value: Boolean) {
            shown = value
        }
    }
}
