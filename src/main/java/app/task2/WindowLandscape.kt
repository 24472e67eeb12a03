/*
 * Drives the window's landscape: it sets the context's name, view mode, display and initial play
 * state, and keeps play in step with the playback options by posting the change to the landscape's
 * thread. While a landscape is attached, every change to the egg hunt model is serialized to JSON
 * and saved into the egg hunt options on the main thread. dispose() drops that listener before the
 * base class tears down.
 */
package app.task2

import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.landscape4.NestLandscapeController
import app.thunder.LandscapeContext
import app.weather3.MomentWeather
import app.util.AdsState
import app.util.Clock
import app.util.DeferredTask
import config.FeatureFlags
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ChangeListener
import util.json.JsonUtils
import app.sensor.ActorScript
import theme.attributes.HostView
import yo.core.options.AppOptions
import yo.lib.mp.model.options.EggHuntOptions

class WindowLandscape(view: HostView, host: LandscapeView3, landscapeContext: LandscapeContext) :
    NestLandscapeController(host, landscapeContext) {

    private val view: HostView
    private val eggHuntSaver: EggHuntSaver

    var messageHandler: (String, Boolean) -> Unit = { _, _ -> /* no-op */ }

    init {
        this.view = view
        context.name = "Window"
        context.viewMode = "clip"
        context.display = view.stage
        // Under the net flag the landscape starts paused, and applyPlayOptions() never switches it
        // on.
        context.setPlay(!FeatureFlags.isNet())
        eggHuntSaver = EggHuntSaver(host)
    }

    /** The weather the landscape shows (its context's), which the promo scenes reset before loading their own. */
    val weatherState: MomentWeather
        get() = context.weather

    override fun getLandscapeHolder(): ActorScript? {
        return view.window.accelerometerController
    }

    override fun attachLandscape(landscape: LandscapeView2) {
        super.attachLandscape(landscape)
        nest.name = "Window.host"
        val context = context
        context.eggHuntModel.onChange.add(eggHuntSaver)
    }

    override fun dispose() {
        val context = context
        val eggHuntModel = context.eggHuntModel
        val listener: ChangeListener<Any?> = eggHuntSaver
        // The saver is only added in attachLandscape, so dispose may run while it is absent.
        if (eggHuntModel.onChange.has(listener)) {
            eggHuntModel.onChange.remove(listener)
        }
        super.dispose()
    }

    override fun applyPlayOptions() {
        // The value is computed now, so the posted task applies the options as they were at this
        // call; play needs playback enabled and no ad playing.
        val z = AppOptions.playback.isEnabled && !AdsState.adPlaying
        if (FeatureFlags.isNet()) {
            return
        }
        nest.threadController.postTask(object : DeferredTask {
            override fun run() {
                nest.context.setPlay(z)
            }
        })
    }

    private class EggHuntSaver(private val host: LandscapeView3) : ChangeListener<Any?> {
        override fun onEvent(eventObj: Any?) {
            val context = host.context
            val eggHuntModel = context.eggHuntModel
            // The model writes its fields into this map, and the map's insertion order fixes the
            // key order of the saved text.
            val jsonMap = LinkedHashMap<String, JsonElement>()
            eggHuntModel.writeJson(jsonMap)
            val jsonText = JsonUtils.stringify(JsonObject(jsonMap))
            Clock.mainThread().enqueue {
                EggHuntOptions.jsonString = jsonText
            }
        }
    }
}
