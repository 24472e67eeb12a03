package cars

import galvira.WelriVex

/**
 * Stand-in: the street factory's scaled traffic actor. Its sprite-tree symbol is named nowhere
 * ([StandInCar]).
 */
class ScaledActor(welriVex: WelriVex) : StandInCar(welriVex)
