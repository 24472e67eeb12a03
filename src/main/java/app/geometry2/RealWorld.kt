package app.geometry2

import app.landscape4.BaseScreen

/**
 * The sea part that holds a [SeaSleepController] (its `sea`); the controller reads nothing of it,
 * and no landscape builds one, so it is a plain landscape part.
 */
open class RealWorld(path: String? = null) : BaseScreen(path)
