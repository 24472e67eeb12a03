package cars

import galvira.StreetLife

/**
 * Stand-in: the car CarManager sends along one car route (its replacement comes when it exits).
 * Its sprite-tree symbol is named nowhere ([StandInCar]).
 */
class RoutedCar(welriVex: StreetLife) : StandInCar(welriVex)
