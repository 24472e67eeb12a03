package grandma

import grandpa.GrandpaBase
import village.moroz.GiftActor

class GrandmaUnwrapGiftScript : GrandpaBase {
    private val gift: GiftActor

    constructor(gift: GiftActor) : super("grandma_unwrap_gift") {
        this.gift = gift
    }

    protected override fun onThink() {
        // Three dance steps are queued in order, then the activity starts.
        addAnimationAction("dance/happy/start")
        addAnimationAction("dance/happy/default")
        addAnimationAction("dance/happy/end")
        startActivity()
    }

    protected override fun doFinish() {
        // The gift is removed from the manager before being disposed.
        landscape.giftManager.removeGift(gift)
        gift.dispose()
    }
}
