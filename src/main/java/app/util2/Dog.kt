package app.util2

import app.armature.Armature
import app.armature.ArmatureFactory
import app.creature.Creature
import app.creature.CreatureBody
import app.creature.CreatureContext

/**
 * Stand-in: the dog walked on a leash along the street. Its armature and animations are shown nowhere,
 * so it shows nothing; the animation asked for is kept only.
 */
class Dog(creatureContext: CreatureContext) : Creature(creatureContext) {
    /** Walking speed before the dog's own scale. */
    var walkSpeed = 0f

    val animation = Animation()

    init {
        setBody(Body(this))
    }

    /** Readies the dog before it is placed: nothing to build for a dog that shows nothing. */
    fun prepare() {
    }

    class Animation {
        var name: String? = null
            private set

        fun play(name: String) {
            this.name = name
        }
    }

    private class Body(dog: Dog) : CreatureBody(dog, ArmatureFactory()) {
        override fun createArmature(name: String): Armature = armatureFactory.createArmature(name)
    }
}
