package man.script

import app.armature.Armature
import app.armature.ArmatureBone
import app.armature.ArmatureFactory
import app.color.HslColor
import app.creature.Creature
import app.random.RandomUtil

/**
 * A street creature's looks that are picked for each figure (WomanAppearance): the colours of its
 * skin, hair, coat, hat and shoes, its glasses, mask, head wear and how it holds its hands. [onUpdate]
 * picks them when the figure is dressed ([Actor.setAppearance]); [buildArmature] builds the
 * armature they are coloured onto. The street figures' art is not in the project, so their
 * armatures hold no displays and the looks are kept and show nothing (README).
 */
open class BalloonSkin(creature: Creature, armatureFactory: ArmatureFactory) : ManBody(creature, armatureFactory) {
    /** The figure's variant of its kind. */
    var variant = 0
    var skinColor = 0
    var hairColor = 0
    var coatColor = 0xffffff

    /** -1 until a hat colour is picked. */
    var hatColor = -1
    var shoeColor = 0

    /** No glasses (0), glasses or sunglasses. */
    var glassesType = 0
    var hasMask = false

    /** -1 until picked: the default hold, both hands down, or one hand on a baby carriage (2). */
    var handState = -1

    /** The hand a non-default hold uses. */
    var handSide = "Right"
    var hasHeadWear = false
    var hatType = 0

    /** The figure's base colour, and its body's pale tint of it. */
    var shape = 0
    var bodyColor = 0xffffff

    /** A colour in hue, saturation and lightness, reused for the shades the looks derive. */
    val hsl: HslColor
        get() = transform

    override fun createArmature(name: String): Armature = buildArmature(name)

    /** Builds the armature [name] that the looks are coloured onto. */
    open fun buildArmature(name: String): Armature = armatureFactory.createArmature(name)

    /** Picks the figure's looks: its skin, and one figure in ten glasses. */
    open fun onUpdate() {
        skinColor = RandomUtil.pickRandomInt(Location2.skinColors())
        glassesType = if (app.random.RandomSource.Default.nextFloat() < GLASSES_CHANCE) GLASSES_TYPE else 0
    }

    /** The body's own picks before its clothes (none: the body shows nothing). */
    fun updateBody() {
    }

    /** The legs' own picks before the shoes (none). */
    fun updateLegs() {
    }

    /** Adds the head wear onto the head bone (a figure with [hasHeadWear]); its art is not in the project. */
    fun addHeadAccessory(bone: ArmatureBone) {
        bone.findDisplay("headWear")
    }

    /** The name of the hand layer of [bone]'s holding hand. */
    open fun getHandLayerName(bone: Armature): String = "Hand" + resolveHandSide(bone)

    /** The side of the hand [bone] holds with: [handSide]. */
    fun resolveHandSide(bone: Armature): String = handSide

    companion object {
        const val GLASSES_TYPE = 1
        const val SUNGLASSES_TYPE = 2
        const val HAND_STATE_DEFAULT = 0
        const val HAND_STATE_DOWN = 1

        /** One figure in ten wears glasses (README). */
        private const val GLASSES_CHANCE = 0.1f
    }
}
