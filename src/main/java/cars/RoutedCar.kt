package cars

import app.street.actor.CarActor
import galvira.WelriVex
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Stand-in: the car CarManager sends along one car route (its replacement comes when it exits).
 * Its sprite-tree symbol is named nowhere, so its content is an empty container: it shows nothing.
 */
class RoutedCar(welriVex: WelriVex) : CarActor(welriVex, DisplayObjectContainer(), 0.35f)
