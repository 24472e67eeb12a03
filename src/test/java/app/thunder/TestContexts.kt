package app.thunder

import app.event.AndroidSoundManager
import app.time.ForecastState
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage2

/** A landscape context on a renderer that draws nothing, for the tests. */
fun testContext(): LandscapeContext {
    val renderer = object : Stage2("test") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override val isRenderable = false
    }
    return LandscapeContext(renderer, ForecastState(), AndroidSoundManager(RuntimeEnvironment.getApplication(), "sounds"))
}
