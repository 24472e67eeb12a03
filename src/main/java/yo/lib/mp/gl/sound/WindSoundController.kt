package yo.lib.mp.gl.sound

import app.wind.model.DynamicWindModel

/**
 * Stand-in (start chain: VillageLandscape's LandscapeSounds): the wind sounds and how they follow
 * [windModel] are shown nowhere in the project, so it plays none and does nothing beyond
 * [SoundController]; it keeps the landscape name it is given.
 */
class WindSoundController(soundContext: SoundContext, val windModel: DynamicWindModel) : SoundController(soundContext) {
    private var landscapeName: String? = null

    fun setLandscapeName(value: String?) {
        landscapeName = value
    }

    fun update() {}
}
