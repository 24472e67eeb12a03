package yo.lib.mp.gl.sound

/**
 * Stand-in (start chain: StationLandscape's StationSoundController): the birds' songs and when
 * they sing are shown nowhere in the project, so it plays none and does nothing beyond
 * [SoundController].
 */
class BirdMultiSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    fun update() {}
}
