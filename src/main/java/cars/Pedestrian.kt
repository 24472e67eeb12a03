package cars

import galvira.StreetLife

/**
 * Stand-in: the street factory's pedestrian that walks the car lanes. Its sprite-tree symbol is
 * named nowhere ([StandInCar]).
 */
class Pedestrian(welriVex: StreetLife) : StandInCar(welriVex) {
    /** The factory marks its pedestrians; what a mark shows is shown nowhere: kept only. */
    private var marked = false

    fun setMarked(value: Boolean) {
        marked = value
    }
}
