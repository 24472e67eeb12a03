/*
 * A gift box in the village arena that uses one of the hashed skin names, chosen by its variant
 * index. Scripts move its state through the GiftState values as it drops, waits and is unwrapped.
 * createDropAction builds an arena target beside the gift. Entering that target marks the gift as
 * waiting to be unwrapped, and leaving it marks the gift as unwrapping.
 */
package village.moroz

import app.arena.Arena
import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.cache.NameHasher
import app.scene.walk.VillageLevel.VillageLevelId

class GiftActor(arena: Arena) : ArenaActor(arena){
    var state = GiftState.UNDEF

    private var variantIndex = 0

    init {
        skinName = variantNames[variantIndex]
        name = "gift"
        assetName = "moroz"
        atlasName = "moroz"
        extraAtlases = arrayOf("gift.skel")

        boundsAnimation = "idle"

        scale = 0.15f
        isZOrderUpdateEnabled = true
        isInteractive = false
    }

    fun createDropAction(): ArenaTarget {
        // The target sits 2048 scaled units against the gift's facing. With directionSign 1 and
        // screen scale 1, it lands at worldX - 2048.
        val x = worldX + directionSign * -2048f * getScreenScale()
        return object : ArenaTarget(x) {

            init {
                setLevelId(VillageLevelId.ABOVE_ROAD)
                snapped = true
                setDirection(this@GiftActor.direction)
            }

            override fun isAllowed(): Boolean {
                return true
            }

            // Once something has left the target and the gift is UNWRAPPING, the target stops
            // being offered.
            override fun isAvailable(): Boolean {
                return this@GiftActor.state != GiftState.UNWRAPPING
            }

            override fun onEnter() {
                this@GiftActor.state = GiftState.WAITING_FOR_UNWRAP
            }

            override fun onExit() {
                this@GiftActor.state = GiftState.UNWRAPPING
            }
        }
    }

    fun getVariantIndex(): Int {
        return variantIndex
    }

    /**
     * An unchanged index skips the skin update. Any index outside variantNames makes the lookup
     * throw.
     */
    fun setVariantIndex(index: Int) {
        if (variantIndex == index) {
            return
        }
        variantIndex = index
        skinName = variantNames[index]
    }

    /**
     * Renamed for the JVM because the var state already generates a setter with this signature.
     */
    @JvmName("assignState")
    fun setState(value: GiftState) {
        state = value
    }

    fun isWaitingForUnwrap(): Boolean {
        return state == GiftState.WAITING_FOR_UNWRAP
    }

    /**
     * The gift goes straight into the arena's container.
     */
    override fun addToLayer() {
        arena.getContainer().addChild(this)
    }

    companion object {
        private val variantNames = NameHasher.names("gift", 5, 1)
    }

    enum class GiftState {
        UNDEF, DROPPING, WAITING_FOR_UNWRAP, UNWRAPPING, AIR
    }

}
