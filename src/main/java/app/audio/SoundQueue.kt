package app.audio

/**
 * Stand-in (start chain: AirportLandscape's AirportSoundController): a landscape's sound queue. What
 * its update applies is shown nowhere in the project (the airport's one player is set directly), so
 * [update] does nothing.
 */
class SoundQueue {
    fun update() {
    }
}
