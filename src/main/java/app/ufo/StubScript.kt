package app.ufo

import script2.Script

/**
 * One of the saucer's two abduction sequences: their steps are shown nowhere (README), so it
 * finishes as soon as it starts and the saucer waits for its next chance.
 */
class StubScript : Script() {

    override fun onStart() {
        finish()
    }
}

/** The saucer's other sequence; its steps are shown nowhere either. */
typealias ShotCatalog = StubScript
