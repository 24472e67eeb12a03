/*
 * Colours cat armatures from a small fixed table of palettes. A palette is chosen first with
 * pickRandomColors or selectPalette, which only store the body and stripe colours. createArmature
 * then mirrors each new armature horizontally and paints the Profile parts, or the sit pose's body
 * and stripe bones, with those colours. A stripe colour of -1 hides stripe pieces instead of
 * tinting them.
 */
package cat

import app.armature.Armature
import app.armature.ArmatureFactory
import app.random.RandomUtil
import app.creature.CreatureBody as ArmatureBody
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : ArmatureBody(cat, armatureFactory) {
    companion object {
        /**
         * Companion properties initialise in order: baseIndex captures cursor 0, giving headIndex
         * 1 through lastIndex 4. Only after that does init move the cursor to 5.
         */
        private var paletteCursor = 0
        private val baseIndex = paletteCursor
        @JvmField
        val headIndex = baseIndex + 1
        private val stripeIndex = baseIndex + 2
        private val tailIndex = baseIndex + 3
        @JvmField
        val lastIndex = baseIndex + 4
        init {
            paletteCursor = lastIndex + 1
        }
        /**
         * The table is built once, on first use, and holds five pairs; the last two have no stripe
         * colour.
         */
        private val palettes: Lazy<Array<ColorPair>> = lazy { createPalettes() }

        private fun createPalettes(): Array<ColorPair> {
            val list = mutableListOf<ColorPair>()
            list.add(ColorPair(0xd59a56, 0xc9772d))
            list.add(ColorPair(0x8a8a8a, 0x707070))
            list.add(ColorPair(0xdddddd, 0xaaaaaa))
            list.add(ColorPair(0xeeeeee))
            list.add(ColorPair(0x303030))
            return list.toTypedArray()
        }

        private fun getPalettes(): Array<ColorPair> = palettes.value
    }

    /**
     * Both colours stay 0 until a palette is picked, so armatures created before then get colour
     * 0.
     */
    private var stripeColor = 0
    private var bodyColor = 0

    override fun createArmature(name: String): Armature {
        val result = armatureFactory.createArmature(name)
        val display = result.display
        // The cat artwork faces the other way, mirror it
        display.scaleX *= -1f
        // Armatures with any other name are mirrored but not recoloured.
        when (name) {
            "Profile" -> applyProfileColors(result)
            "SitDown" -> colorSitPose(result)
            "SitUp" -> colorSitPose(result)
        }
        return result
    }

    private fun applyProfileColors(armature: Armature) {
        colorPart(armature, "Head")
        colorPart(armature, "Body")
        colorPart(armature, "Tail")
        colorPart(armature, "L11")
        colorPart(armature, "L12")
        colorPart(armature, "L13")
        colorPart(armature, "L14")
        colorPart(armature, "L21")
        colorPart(armature, "L22")
        colorPart(armature, "L23")
        colorPart(armature, "L24")
        colorPart(armature, "L31")
        colorPart(armature, "L32")
        colorPart(armature, "L33")
        colorPart(armature, "L41")
        colorPart(armature, "L42")
        colorPart(armature, "L43")
    }

    /**
     * A container bone is tinted through its "body" child when it has one, otherwise as a whole.
     * Its "stripe" child is shown and tinted only when stripeColor is not -1.
     */
    private fun colorPart(armature: Armature, name: String) {
        val bone = armature.requireBone(name)
        var display = bone.getDisplay() as DisplayObject
        if (display is DisplayObjectContainer) {
            val container = display
            val body = container.getChildByNameOrNull("body")
            if (body != null) {
                display = body
            }
            val stripe = container.getChildByNameOrNull("stripe")
            if (stripe != null) {
                // -1 means the palette has no stripe color
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible) {
                    stripe.color = stripeColor
                }
            }
        }
        display.color = bodyColor
    }

    private fun colorSitPose(armature: Armature) {
        val body = (armature.requireBone("body").getDisplay() as DisplayObject)
        val stripeBone = armature.requireBone("stripe")
        val stripe = (stripeBone.getDisplay() as DisplayObject)
        body.color = bodyColor
        stripeBone.isVisible = stripeColor != -1
        if (stripeBone.isVisible) {
            stripe.color = stripeColor
        }
    }

    fun pickRandomColors() {
        val pair = RandomUtil.pickRequired(getPalettes())
        bodyColor = pair.bodyColor
        stripeColor = pair.stripeColor
    }

    /**
     * The index must be 0 to 4, or the array access throws.
     */
    fun selectPalette(index: Int) {
        val palette = getPalettes()[index]
        bodyColor = palette.bodyColor
        stripeColor = palette.stripeColor
    }
}
