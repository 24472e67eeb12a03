/*
 * Keeps the gift actors of a screen and ties their display to its lifecycle. Detaching removes
 * them from display, attaching adds them back to the container, and disposing disposes and clears
 * them. Drop scripts register gifts and check registration before disposing their own. A named
 * character can look up a gift that is waiting to be unwrapped.
 */
package village.moroz

import app.landscape4.BaseScreen
import rs.core.MpLogger

class GiftRegistry : BaseScreen() {
    private val gifts = ArrayList<GiftActor>()


    /**
     * Removes the gifts from display without disposing them; onAttach adds them back.
     */
    override fun onDetached() {
        gifts.forEach { it.removeFromParent() }
    }

    override fun onDispose() {
        disposeAll()
    }

    fun addGift(gift: GiftActor) {
        gifts.add(gift)
    }

    fun disposeAll() {
        gifts.forEach { it.dispose() }
        gifts.clear()
    }

    /** The gift for the actor called [name] (the cat's wander asks for the cat's), as [findGiftByVariant]. */
    fun findGiftActor(name: String?): GiftActor? = name?.let { findGiftByVariant(it) }

    /**
     * The name maps to a variant index, and the result is the first waiting gift with that index;
     * an unknown name gives null. For example, "dog" maps to 2, so only a waiting gift with
     * variant 2 matches. With MpLogger.rd set, the first waiting gift of any variant is returned.
     */
    fun findGiftByVariant(name: String): GiftActor? {
        val variantIndex = variantIndexByName[name]

        if (MpLogger.rd) {
            return gifts.firstOrNull { it.isWaitingForUnwrap() }
        }

        val c = gifts.firstOrNull {
            if (it.isWaitingForUnwrap()) {
                val gift = it.getVariantIndex()
                if (variantIndex != null && gift == variantIndex) {
                    return@firstOrNull true
                }
            }
            return@firstOrNull false
        }
        return c
    }

    /**
     * Gifts in the UNDEF, UNWRAPPING or AIR state do not count as active.
     */
    fun hasActiveGift(): Boolean {
        return gifts.any {
            it.state == GiftActor.GiftState.DROPPING
                    || it.state == GiftActor.GiftState.WAITING_FOR_UNWRAP
        }
    }

    fun containsGift(gift: GiftActor): Boolean {
        return gifts.contains(gift)
    }

    /**
     * Only drops the reference; the gift is not disposed.
     */
    fun removeGift(gift: GiftActor) {
        gifts.remove(gift)
    }

    override fun onAttach() {
        val arenaLayers = getContainer()
        gifts.forEach {
            arenaLayers.addChild(it)
        }

    }

    companion object {
        private val variantIndexByName = mapOf(
            "grandma" to 0,
            "grandpa" to 1,
            "dog" to 2,
            "cat" to 3,
        )
    }
}
