/*
 * Each think queues the happy dance start, loop and end, then starts the activity; on finish the
 * gift is removed from the village characters and disposed.
 */
package grandma

import grandpa.GrandpaBase
import village.moroz.GiftActor

class GrandmaUnwrapGiftScript : GrandpaBase {
    private val gift: GiftActor

    constructor(gift: GiftActor) : super("grandma_unwrap_gift") {
        this.gift = gift
    }

    protected override fun onThink() {
        addPlay("dance/happy/start")
        addPlay("dance/happy/default")
        addPlay("dance/happy/end")
        startActivity()
    }

    protected override fun doFinish() {
        villageArena.characters.removeGift(gift)
        gift.dispose()
    }
}
