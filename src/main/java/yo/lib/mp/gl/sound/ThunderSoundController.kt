package yo.lib.mp.gl.sound

/**
 * Stand-in (start chain: VillageLandscape's LandscapeSounds): which thunder sounds play and when is
 * shown nowhere in the project, so it plays none and does nothing beyond [SoundController].
 */
class ThunderSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    fun update() {}
}
