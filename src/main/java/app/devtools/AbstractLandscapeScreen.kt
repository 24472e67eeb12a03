/*
 * Base UI box for landscape screens that owns a PauseController and exposes its nest's landscape;
 * landscapeNest must be assigned before landscape is read.
 */
package app.devtools

import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.track.UiBox

abstract class AbstractLandscapeScreen : UiBox() {
    lateinit var landscapeNest: LandscapeView3

    val landscape: LandscapeView2
        get() = landscapeNest.landscape

    val pauseController = PauseController(this)
}
