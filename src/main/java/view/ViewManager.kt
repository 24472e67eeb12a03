package view

import app.landscape4.BaseScreen
import sky.SkyScreen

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
