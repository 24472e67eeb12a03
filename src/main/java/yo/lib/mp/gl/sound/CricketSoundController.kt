package yo.lib.mp.gl.sound

/**
 * Stand-in (start chain: StationLandscape's StationSoundController): the crickets' sounds and when
 * they chirp are shown nowhere in the project, so it plays none and does nothing beyond
 * [SoundController].
 */
class CricketSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    fun update() {}
}
