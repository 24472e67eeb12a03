/*
 * Holds at most one Ringtone at a time. Play first stops any tone already playing, so repeated
 * calls never overlap, and both stop and release end the tone. With a null context or no default
 * tone, play returns with nothing playing.
 */
package app.ambient

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import app.clock.AlarmInstance

/** The alarm's sound: the device's alarm tone, played on the alarm stream until stopped. */
class AmbientController(private val context: Context?) {
    private var ringtone: Ringtone? = null

    fun play(alarm: AlarmInstance?) {
        stop()
        val context = context ?: return
        val tone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)) ?: return
        tone.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        tone.play()
        ringtone = tone
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
    }

    fun release() = stop()
}
