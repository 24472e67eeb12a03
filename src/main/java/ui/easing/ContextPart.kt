package ui.easing

import app.landscape4.BaseScreen
import app.thunder.LandscapeContext

/**
 * The part that the landscape adds last to its root part, carrying the landscape context it was
 * initialised with.
 */
class ContextPart(context: LandscapeContext) : BaseScreen() {
    init {
        this.context = context
    }
}
