package cars

import app.street.actor.CarActor
import galvira.WelriVex
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Stand-in: the street factory's scaled traffic actor. Its sprite-tree symbol is named nowhere, so
 * its content is an empty container: it shows nothing.
 */
class ScaledActor(welriVex: WelriVex) : CarActor(welriVex, DisplayObjectContainer(), 0.35f)
