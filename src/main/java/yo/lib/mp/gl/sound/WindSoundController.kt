package yo.lib.mp.gl.sound

import app.wind.model.DynamicWindModel

/**
 * Stand-in (start chain: VillageLandscape's LandscapeSounds): the wind sounds and how they follow
 * [windModel] are shown nowhere in the project, so it plays none and does nothing beyond
 * [SoundController]; it keeps the landscape name it is given.
 */
class WindSoundController(soundContext: SoundContext, val windModel: DynamicWindModel) : SoundController(soundContext) {
    private var landscapeName: String? = null

    /** Whether the wind sound starts by itself; StationSoundController starts it from its updates. */
    var autoStart = true

    fun setLandscapeName(value: String?) {
        landscapeName = value
    }

    /** Whether the sound waits for its load before it plays; kept only, as it plays none. */
    var waitForLoad = true

    fun update() {}

    fun stop() {}
}
