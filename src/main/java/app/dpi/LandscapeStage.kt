/*
 * Stage for the landscape scene that owns its sky texture repository, a weather model and an icon
 * picker. Key events go first to the frame listeners and then to the focus group. The model and
 * the picker are created on first access. Disposing the stage releases handlers, textures and the
 * model before the base class disposes.
 */
package app.dpi

import app.ui.control.FocusGroup
import app.weather.ui.StatusReporter
import app.weather.ui.WeatherModel
import app.weather3.WeatherIconPicker
import rs.lib.mp.pixi.KeyEvent as RsEvent
import rs.lib.mp.pixi.Stage

class LandscapeStage(
    renderer: rs.lib.mp.pixi.Stage2
):rs.lib.mp.pixi.Stage(renderer) {
    companion object{
        public fun getInstance():LandscapeStage {
            // Casts whatever Stage.current holds, so this throws if the current stage is not a
            // LandscapeStage.
            return Stage.current as LandscapeStage
        }
    }
    val textureRepo = SkyTextureRepo(renderer)

    @JvmName("requireTextureRepo")
    fun getTextureRepo(): SkyTextureRepo = textureRepo

    /** Switched by the TV's option key (AndroidWindow.toggleOptionAsync); nothing reads it (README). */
    var isDebugMode = false

    /** Reads the weather's status texts for the weather parts (missing values, labels). */
    val weatherTextFormatter = StatusReporter()

    private val lazyHelper = lazy { createHelper() }
    val helper:WeatherIconPicker
        get() = lazyHelper.value

    private val lazyModel = lazy { createModel() }
    val model:WeatherModel
        get() = lazyModel.value

    fun handleEvent(rsEvent: RsEvent, timestamp:Long):Boolean{
        frameEvents.dispatch(rsEvent)

        if(rsEvent.consumed) return true
        // Events that the frame listeners did not consume go to the focus group; buffers.listener
        // must be a FocusGroup or the cast throws.
        return (buffers.listener as FocusGroup).handleKeyEvent(rsEvent)
    }

    override fun doDispose() {
        buffers.rootControl?.clearHandlers()
        textureRepo.dispose()
        model.dispose()
        helper.prepare()
        super.doDispose()
    }

    private fun createHelper(): WeatherIconPicker {
        return WeatherIconPicker()
    }

    private fun createModel(): WeatherModel {
        return WeatherModel()
    }

}
