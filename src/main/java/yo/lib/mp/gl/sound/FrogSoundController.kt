package yo.lib.mp.gl.sound

/**
 * Stand-in (start chain: VillageLandscape's LandscapeSounds): which frog sounds play and when is
 * shown nowhere in the project, so it plays none and does nothing beyond [SoundController].
 */
class FrogSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    fun update() {}
}
