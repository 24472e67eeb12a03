package cars

import galvira.StreetLife

/**
 * Stand-in: the street factory's scaled traffic actor. Its sprite-tree symbol is named nowhere
 * ([StandInCar]).
 */
class ScaledActor(welriVex: StreetLife) : StandInCar(welriVex)
