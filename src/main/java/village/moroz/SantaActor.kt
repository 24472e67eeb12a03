/*
 * The Santa visitor uses the santa skin and runs SantaFlyScene as its main script. Its
 * winter-event check passes outside Russia, and in Russia outside the winter season. That is the
 * exact opposite of WinterMorozActor's check, so only one of the two passes for any region and
 * season.
 */
package village.moroz

import app.region.Region
import app.village.VillageArena

class SantaActor(arena: VillageArena) : MorozActorBase(arena) {

    init {
        setBoundsAnimation("santa/loop")
        name = "santa"
        setAssetName("moroz")
        setAtlasName("moroz")
        setExtraAtlases(arrayOf("moroz.skel"))
        setSkinName("santa")
        setFacing(2)
        scale = 0.15f
    }

    override fun isWinterEvent(): Boolean {
        return context.region != Region.RUSSIA
                || context.region == Region.RUSSIA && context.seasonState.seasonId != "winter"
    }

    override fun playMainScript() {
        runScript(SantaFlyScene())
    }

    override fun updateLighting() {
        super.updateLighting()

        applyLightSlots(variants)
    }


    companion object {
        /**
         * Built on first use: star1 to star21, then glowb1 to glowb50 (the second loop starts from
         * the outer i, still 1), then the base variant names.
         */
        private val variants by lazy {
            val usedVariants = ArrayList<String>()
            var i = 1
            for (i in i..<22) {
                usedVariants.add("star${i}")
            }
            for (i in i..<51) {
                usedVariants.add("glowb${i}")
            }
            usedVariants.addAll(MorozActorBase.variantNames)
            usedVariants.toTypedArray()
        }
    }
}
