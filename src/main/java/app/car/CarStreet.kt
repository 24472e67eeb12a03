package app.car

import galvira.CarRoute
import galvira.Street

/**
 * A street that cars drive on, in lanes given by its routes; men don't walk it.
 */
class CarStreet(startX: Float, endX: Float, z1: Float, z2: Float, @JvmField val routes: Array<CarRoute>) :
    Street(startX, endX, z1, z2)
