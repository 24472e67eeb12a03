/*
 * Adds the Android audio system service to the shared sound manager, looked up once at
 * construction.
 */
package app.event

import android.content.Context
import android.media.AudioManager
import app.sound.SoundManager

class AndroidSoundManager(context: Context, assetsPath: String) : SoundManager(assetsPath) {

    val audioManager: AudioManager
    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
