package rs.lib.mp.pixi

/** A stripe of colour (the time line's focus band) is a plain colour rectangle. */
typealias Stripe = ColorRectangle
