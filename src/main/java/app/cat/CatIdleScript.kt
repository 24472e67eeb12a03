package app.cat

import animal.CatPose
import app.random.RandomSource
import app.random.RandomUtil

/** The cat sits where it stopped and idles a little (one to three of its sit idles), then goes on. */
class CatIdleScript : CatBaseActivity("CatIdle") {
    override fun onActivate() {
        playPose(CatPose.SIT)
        for (i in 0 until RandomSource.nextInt(1, 4)) {
            addPlay(RandomUtil.pickRequired(CatActor.getIdleNames()))
        }
        startActivity()
    }
}
