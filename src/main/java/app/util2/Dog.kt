package app.util2

import app.armature.Armature
import app.armature.ArmatureFactory
import app.creature.Creature
import app.creature.CreatureBody
import app.creature.CreatureContext

/**
 * Stand-in: the dog walked on a leash along the street, in the street's "dog" armatures (see
 * [man.script.ManBody.armaturesOf]); the animation asked for is kept only.
 */
class Dog(creatureContext: CreatureContext) : Creature(creatureContext) {
    /** Walking speed before the dog's own scale. */
    var walkSpeed = 0f

    val animation = Animation()

    init {
        setBody(Body(this, man.script.ManBody.armaturesOf(creatureContext, "dog")))
    }

    /** Readies the dog before it is placed: its armatures are built as they are selected, so nothing to build. */
    fun prepare() {
    }

    class Animation {
        var name: String? = null
            private set

        fun play(name: String) {
            this.name = name
        }
    }

    private class Body(dog: Dog, armatureFactory: ArmatureFactory) : CreatureBody(dog, armatureFactory) {
        override fun createArmature(name: String): Armature = armatureFactory.createArmature(name)
    }
}
