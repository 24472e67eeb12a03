package app.window

import app.landscape4.LandscapeView2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage

/**
 * What a window's night host (the passers-by of core.timing.FigureLayer) works in: its house's
 * landscape, under the names the host reads it by.
 */
class FigureHost(private val window: Window2) {
    private val landscape: LandscapeView2
        get() = window.room.getLandscape()

    val landscapeHost = LandscapeHost()

    val screen = Screen()

    inner class LandscapeHost {
        fun getLandscapeController() = Controller()
    }

    inner class Controller {
        val landscapeView = View()
        val frameTimer get() = landscape.context.renderer.frameTimer
        val context = Context()
    }

    inner class View {
        val context = Context()
        val stage: Stage get() = landscape.requireStage()
        val width: Float get() = landscape.getView().getWidth().toFloat()
        val scaleFactor: Float get() = landscape.getView().scaleFactor
    }

    inner class Context {
        val soundPool get() = landscape.context.soundPool
        val moment get() = landscape.context.momentWeather

        /** Every landscape here is out of doors. */
        fun isOutdoor() = true
    }

    inner class Screen {
        val landscapeView = View()
        val frameTimer get() = landscape.context.renderer.frameTimer
        val context = Context()

        /** Screen pixels per dp: the stage's density. */
        val dpScale: Float get() = landscape.requireStage().buffers.density

        /**
         * The figure clip [name]: a fresh copy of the house's clip of that name when it has one; the
         * figures' art is not in the project, so else an empty clip of that name.
         */
        fun findObject(name: String): DisplayObject =
            (window.house.getContent().getChildByNameOrNull(name) as? DisplayObjectContainer)
                ?: DisplayObjectContainer().also { it.name = name }
    }
}
