/*
 * Builds the list of debug menu entries, each pairing a label with a key string. Every call to
 * populateItems rebuilds the list from scratch, gated by the full-featured flag, the ad banner
 * state, the logger's rd flag and the license state. getItems hands out the backing list itself,
 * so a later populateItems changes what earlier callers hold.
 */
package app.menu2

import config.FeatureFlags
import app.store.CoreModel
import app.util.AdsState
import rs.core.MpLogger
import rs.lib.mp.ui.Actor
import rs.lib.mp.ui.ListMenuItem as ActorSlot
import yo.lib.mp.model.YoModel

class DebugMenu : Actor() {
    private val slots = ArrayList<ActorSlot>()

    fun populateItems() {
        // Clearing first keeps repeated calls from duplicating entries.
        slots.clear()
        val list = listOf(ActorSlot("Test 2", "test2"), ActorSlot("Dump Sprite Tree", "dumpSpriteTree"))
        slots.addAll(list)
        // Without the full-featured flag, the menu holds only the two entries above.
        if (FeatureFlags.isFullFeatured()) {
            var commonItems = listOf(ActorSlot("Dump Device info", "dumpDeviceInfo"), ActorSlot("Dump Options", "dumpOptions"), ActorSlot("Call garbage collector", "gc"), ActorSlot("Clean landscape cache", "cleanLandscapeCache"), ActorSlot("Check showcase updates", "checkShowcaseUpdates"))
            slots.addAll(commonItems)
            if (AdsState.bannerShown) {
                // Index inserts shift the base list down. With a banner shown the list begins
                // YoServer, Map server, Test 2.
                slots.add(0, ActorSlot("YoServer", serverKey))
                slots.add(1, ActorSlot("Map server", mapServerKey))
            }
            if (MpLogger.rd) {
                // With the banner shown, these land after the two server entries. Without it, they
                // land after Test 2 and Dump Sprite Tree, before Dump Device info.
                slots.add(2, ActorSlot("Root domain", rootDomainKey))
                slots.add(3, ActorSlot("Test crash", "testCrash"))
            }
            if (CoreModel.isFreeEdition() && (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial)) {
                // Inserted last at index 0, so when present it is always first.
                slots.add(0, ActorSlot("Discard unlimited", "discardUnlimited"))
            }
            if (MpLogger.rd) {
                // Appended, so these follow Check showcase updates.
                slots.add(ActorSlot("Temperature leap notification", "temperatureLeapNotification"))
                slots.add(ActorSlot("Rain notification", "rainNotification"))
                slots.add(ActorSlot("TimeSwipeTutorial", "timeSwipeTutorial"))
                if (FeatureFlags.isOldLandscapeOrganizerAllowed()) {
                    slots.add(ActorSlot("Old landscape organizer", "oldLandscapeOrganizer"))
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getItems(): List<ActorSlot> {
        return slots
    }

    protected override fun onDispose() {
    }

    /**
     * Keys for the entries built from constants rather than inline literals.
     */
    companion object {
        val rootDomainKey = "rootDomain"
        val serverKey = "server"
        val mapServerKey = "mapServer"
    }
}
