package yo.lib.mp.gl.sound

/**
 * Stand-in (start chain: VillageLandscape's LandscapeSounds): which water sounds play and when is
 * shown nowhere in the project, so it plays none and does nothing beyond [SoundController].
 */
class WaterSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    fun update() {}
}
