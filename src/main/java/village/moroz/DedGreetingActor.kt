/*
 * Starting loads the named sound from the visitor's village arena and plays it after delay at
 * volume, then runs the named animation. Finishing fades out the actor's actions.
 */
package village.moroz

import app.physics2.ActionRequest
import app.arena.ArenaSounds

class DedGreetingActor(private val animName: String, private val soundName: String) : DedActor("ded_greeting") {
    /**
     * Read only when the greeting starts, so set delay and volume before start.
     */
    var delay: Long = 0
    var volume = 1.0f


    override fun doFinish() {
        actions.fadeOut(1, 0f)
    }

    override fun doStart() {
        playGreeting()
        runActionAsync(ActionRequest(1, animName))
    }


    private fun playGreeting() {
        val soundInstance = morozActor.villageArena.soundManager.loadSound(soundName)
        arenaActor.sound.playSoundDelayed(delay, soundInstance, volume = volume)
    }
}
