package app.creature

import app.armature.ArmatureController
import app.armature.ArmatureFactory
import app.color.HslColor

abstract class CreatureBody : ArmatureController {

    companion object {

    }

    @JvmField
    protected var transform: HslColor = HslColor()

    /**
     * Sets the armature factory and names the creature's container "body" before the body is used.
     */
    constructor(creature: Creature, armatureFactory: ArmatureFactory) : super(creature.getContainer()) {
        this.armatureFactory = armatureFactory
        creature.getContainer().name = "body"
    }

    /** Whether the body plays (the controller's [playing]), as the drag script names it. */
    var isPlaying: Boolean
        get() = playing
        @JvmName("assignPlaying") set(value) {
            playing = value
        }


}
