package app.animal

import app.cat.CatBaseActivity

/** The cat's routines that its scenes hand it back to. */
object CatRoutines {
    /**
     * The routine the cat starts again after a scene (the roof scene's bench fall): which one it is
     * is shown nowhere, so it ends at once and the cat's own script goes on (README).
     */
    class Start : CatBaseActivity("CatRoutineStart") {
        override fun onThink() {
            startActivity()
        }
    }
}
