package seasons

/** A garden house's shadow on the ground. */
typealias Shadow = ShadowSprite
