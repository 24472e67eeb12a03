/*
 * Keeps a sound context reference; dispose releases nothing itself.
 */
package app.chimes

import yo.lib.mp.gl.sound.SoundContext

class ChimeSoundHolder(private val soundContext: SoundContext) {
    fun dispose() {
    }
}
