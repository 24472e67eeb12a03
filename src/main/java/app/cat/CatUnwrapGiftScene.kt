package app.cat

import village.moroz.GiftActor
import app.animal.ActivityPose
import app.random.RandomUtil

class CatUnwrapGiftScene(private val gift: GiftActor) : CatBaseActivity("cat_unwrap_gift") {
    override fun onThink() {
        addAnimation(RandomUtil.pickRequired(CatActor.getIdleNames()))
        // One random sit idle plays, then the activity ends at once.
        finishActivity()
    }

    override fun onDeactivate() {
        // The track pairs take the gift location before the gift is disposed, since it is read
        // from the gift.
        arena.getTrackPairs().setLocation(this.gift)
        this.gift.dispose()
    }

    override fun onActivate() {
        setActivity(ActivityPose.SIT)
    }
}
