/*
 * The Ded Moroz visitor uses the moroz skin and asset group and runs MorozRideScene as its main
 * script. Its winter-event check passes only in the Russia region during the winter season. Its
 * lighting updates light only the base variant names.
 */
package village.moroz

import app.region.Region
import app.village.VillageArena

class WinterMorozActor(arena: VillageArena) : MorozActorBase(arena) {

    init {
        setBoundsAnimation("moroz/loop")
        name = "moroz"
        setAssetName("moroz")
        setAtlasName("moroz")
        setExtraAtlases(arrayOf("moroz.skel"))
        setSkinName("moroz")
        setFacing(2)
        scale = 0.15f

        assetGroups.add("moroz")
    }

    companion object {
        private val variants by lazy {
            val usedVariants = ArrayList<String>()
            usedVariants.addAll(MorozActorBase.variantNames)
            usedVariants.toTypedArray()
        }
    }


    /**
     * Replaces the base class's first variant name with "loop".
     */
    override val variant: String
        get() = "loop"


    override fun isWinterEvent(): Boolean {
        return context.region == Region.RUSSIA && context.seasonState.seasonId == "winter"
    }

    override fun playMainScript() {
        runScript(MorozRideScene())
    }

    override fun updateLighting() {
        super.updateLighting()

        applyLightSlots(variants)
    }

}
