/*
 * Plays look-in-the-sky, then starts the activity; leaving removes the gift from the characters
 * and disposes it.
 */
package grandpa

import village.moroz.GiftActor

class GrandpaUnwrapGiftScene(private val gift: GiftActor) : GrandpaBase("grandpa_unwrap_gift") {
    override fun onLeave() {
        villageArena.characters.removeGift(gift)
        gift.dispose()
    }

    override fun planNextAction() {
        addPlayBlended("mini_scene/look_in_the_sky")
        startActivity()
    }
}
