/*
 * Spawns a person walking a dog on a random street, at intervals drawn from DELAY_RANGE and only
 * while the hour is strictly between 7 and 24. Each tick, spawnCount decides how many pairs
 * appear. spawnActor builds the walker, places him, builds a dog sized by the walker's type and
 * puts it ahead of or behind him. Both then get StreetWalkScripts with the same exit side, so they
 * leave the street together.
 */
package galvira

import app.street2.StreetWalkScript
import app.random.RandomSource
import app.random.RandomUtil
import app.util.DirectionUtil
import app.util.FloatRange
import app.util2.Dog
import man.script.CreatureFactory
import man.script.Adult
import man.script.Child
import man.script.setLocation

class DogSpawn(welriVex: StreetLife) : AbstractSpawner(welriVex) {
    init {
        interval = DELAY_RANGE
    }

    override val canSpawn: Boolean get() = (welriVex.context.time.hour > 7f && welriVex.context.time.hour < 24f)

    override val spawnCount: Int get() {
        // One random draw decides between zero, one and (rarely) two dogs
        val value = RandomSource.Default.nextFloat()
        // Worked values: a draw of 0.5 gives 0, a draw of 0.05 gives 1, and a draw of 0.00005
        // passes both tests and gives 2.
        var count = if (value < 0.1) 1 else 0
        if (value < 0.0001) count++
        return count
    }

    /**
     * When z is true the pair starts at a street entrance, otherwise at a random spot along the
     * street.
     */
    override fun spawnActor(z: Boolean) {
        val populator = welriVex.menController
        val man = populator.manFactory.create(1).apply {
            this.scripted = true
            this.startWalking()
        }

        val street = populator.randomiseStreet()
        val location = if (z) populator.randomiseStreetEntrance(street) else populator.randomiseStreetSpot(street)
        man.setLocation(location)

        var scaledUp = false
        val dog = (CreatureFactory.create(welriVex.creatureContext, "dog") as Dog).apply {
            this.prepare()
            this.animation.play("Profile")
            this.setBaseScale(0.35f * welriVex.getScaleFactor())
            // Speed is inverse to base scale, so every dog covers similar ground on screen: with a
            // scale factor of 1 the base is 0.35 and walkSpeed is about 57.1.
            this.walkSpeed = 20 / this.getBaseScale()
            // A child's dog is shrunk to base/1.4 half the time; an adult's is enlarged to
            // base/0.7 half the time, and that sets scaledUp.
            if (man is Child) {
                if (RandomSource.Default.nextFloat() < 0.5) this.scale = this.getBaseScale() / 1.4f
            } else if (man is Adult) {
                if (RandomSource.Default.nextFloat() < 0.5) {
                    this.scale = this.getBaseScale() / 0.7f
                    scaledUp = true
                }
            }

            val streetScale = welriVex.landscapeView
            // k shrinks with depth, so the 10–50 gap from RandomUtil.lerp is smaller for pairs
            // farther from the viewer.
            val k = streetScale.getTransition().focal / location.positionZ
            var distance = RandomUtil.lerp(10f, 50f) * k
            // A 10% chance puts the dog behind the walker, but only for dogs that were not
            // enlarged and only when the gap exceeds 20 × scale factor.
            if (!scaledUp && RandomSource.Default.nextFloat() < 0.1 && distance > 20 * welriVex.getScaleFactor()) {
                distance = -distance
            }

            // The sign of the walker's direction picks the side; a positive distance places the
            // dog ahead in the direction of travel.
            this.worldX = man.worldX + DirectionUtil.getSignOf(man.direction) * distance
            this.worldZ = man.worldZ
            this.direction = man.direction
            this.pseudoZ = man.pseudoZ

            welriVex.addActor(this)
            // For entrance spawns with the dog leading, both shift back by distance + width/2, so
            // the dog ends half its width behind the walker's start and the walker behind it.
            if (z && distance > 0f) {
                distance = distance + this.width / 2f
                val offset = distance * DirectionUtil.getSignOf(man.direction)
                man.worldX = man.worldX - offset
                this.worldX -= offset
            }
        }

        // Direction 2 exits on side 2 and every other direction exits on side 1; both scripts
        // share it.
        val side = if (man.direction == 2) 2 else 1
        val manScript = StreetWalkScript(man, street)
        manScript.setExitSide(side)
        man.toDisposeOnExit = true
        man.runScript(manScript)

        val dogScript = StreetWalkScript(dog, street)
        dogScript.setExitSide(side)
        dog.toDisposeOnExit = true
        dog.runScript(dogScript)
    }

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 240000f)
    }
}
