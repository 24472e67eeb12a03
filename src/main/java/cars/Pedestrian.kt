package cars

import app.street.actor.CarActor
import galvira.WelriVex
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Stand-in: the street factory's pedestrian that walks the car lanes. Its sprite-tree symbol is
 * named nowhere, so its content is an empty container: it shows nothing.
 */
class Pedestrian(welriVex: WelriVex) : CarActor(welriVex, DisplayObjectContainer(), 0.35f) {
    /** The factory marks its pedestrians; what a mark shows is shown nowhere: kept only. */
    private var marked = false

    fun setMarked(value: Boolean) {
        marked = value
    }
}
