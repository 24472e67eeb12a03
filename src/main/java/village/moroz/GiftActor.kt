package village.moroz

import app.arena.Arena
import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.ui.UiUtil
import app.village.layout.VillageLayout

class GiftActor(arena: Arena) : ArenaActor(arena){
    var state = GiftState.UNDEF

    private var variantIndex = 0

    init {
        setSkinName(variantNames[variantIndex])
        name = "gift"
        setAssetName("moroz")
        setAtlasName("moroz")
        setExtraAtlases(arrayOf("gift.skel"))

        setBoundsAnimation("idle")

        scale = 0.15f
        isZOrderUpdateEnabled = true
        isInteractive = false
    }

    fun createDropAction(): ArenaTarget {
        // Landing point lies 2048 units behind the actor's facing, scaled by projectedScale.
        val x = worldX + directionSign * -2048f * projectedScale
        return object : ArenaTarget(x) {

            init {
                setLevelId(VillageLayout.LevelId.ABOVE_ROAD)
                setSnapped(true)
                setFacingDirection(this@GiftActor.direction)
            }

            override fun isEnabled(): Boolean {
                return true
            }

            /**
             * The target is not ready while the gift is unwrapping.
             */
            override fun isReady(): Boolean {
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
     * Setting the same index is a no-op, so the skin is not reloaded.
     */
    fun setVariantIndex(index: Int) {
        if (variantIndex == index) {
            return
        }
        variantIndex = index
        setSkinName(variantNames[index])
    }

    fun isWaitingForUnwrap(): Boolean {
        return state == GiftState.WAITING_FOR_UNWRAP
    }

    override fun addToLayer() {
        arena.layer.addChild(this)
    }

    companion object {
        /**
         * The index passed to setVariantIndex must be within this array; GiftHolderActor uses 0 to
         * 4.
         */
        private val variantNames = UiUtil.hashVariants("gift", 5, 1)
    }

    /**
     * Normal flow is DROPPING, then WAITING_FOR_UNWRAP, then UNWRAPPING.
     */
    enum class GiftState {
        UNDEF, DROPPING, WAITING_FOR_UNWRAP, UNWRAPPING, AIR
    }

}
