/*
 * Plays the sound at a path with a set volume, then finishes at once.
 */
package actor.actions

import app.physics2.Command

open class CommandPlaySound(private val path: String) : Command() {

  private var soundId: Long = 0
  private var volume: Float = 1.0f
  private val description = "playSound($path)"

  override fun start() {
    // An id of 0 loads the path directly; any other id goes through the delayed play call.
    if (soundId == 0L) {
      actor.sound.loadSound(path, false, volume)
    } else {
      actor.sound.playPathDelayed(soundId, path, false, volume)
    }
    finish()
  }

  fun setSoundId(soundId: Long) {
    this.soundId = soundId
  }

  fun setVolume(volume: Float) {
    this.volume = volume
  }

  override fun getName(): String {
    return description
  }
}
