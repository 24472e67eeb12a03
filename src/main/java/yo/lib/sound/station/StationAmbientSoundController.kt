package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

/**
 * Stand-in (start chain: StationLandscape's StationSoundController): the station's ambient sounds
 * are shown nowhere in the project, so it plays none and does nothing beyond [SoundController].
 */
class StationAmbientSoundController(soundContext: SoundContext) : SoundController(soundContext)
