/*
 * Configures the cow's UFO abduction with its fade and lift animations. When ready, it queues two
 * sounds: a random name from Cow.skins at volume 3, and Cow.defaultSkin at volume 4 with a fixed
 * sound id.
 */
package village.cow

import actor.actions.CommandPlaySound
import app.random.RandomUtil
import app.ufo.AbductionActivity

class CowUfoAbduction : AbductionActivity("cowUfoAbduction") {

    init {
        endAnim = "scene/abduction/lift"
        startAnim = "scene/abduction/fade"
    }

    override fun onReady() {
        val mooSound = CommandPlaySound("core/" + RandomUtil.pickRequired(Cow.skins))
        mooSound.setVolume(3.0f)
        add(mooSound)
        val cowSound = CommandPlaySound("core/" + Cow.defaultSkin)
        cowSound.setVolume(4.0f)
        cowSound.setSoundId(4000L)
        add(cowSound)
    }

    companion object {
    }
}
