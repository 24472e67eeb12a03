/*
 * Sits the cat, plays one random sit idle, then starts the activity; on deactivation the gift is
 * removed from the village characters and disposed.
 */
package app.cat

import village.moroz.GiftActor
import animal.CatPose as ActivityPose
import app.random.RandomUtil

class CatUnwrapGiftScene(private val gift: GiftActor) : CatBaseActivity("cat_unwrap_gift") {
    override fun onThink() {
        addPlay(RandomUtil.pickRequired(CatActor.getIdleNames()))
        startActivity()
    }

    override fun onDeactivate() {
        villageArena.characters.removeGift(this.gift)
        this.gift.dispose()
    }

    override fun onActivate() {
        playPose(ActivityPose.SIT)
    }
}
