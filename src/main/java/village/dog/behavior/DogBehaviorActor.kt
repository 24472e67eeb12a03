package village.dog.behavior

import app.village.VillagerType

/**
 * Stand-in: a dog's script that asks a villager ([getVillagerType]) to make room for it on the
 * bench (GrandpaBench answers it). No dog script of the tree asks so, so nothing implements it.
 */
interface DogBehaviorActor {
    fun getVillagerType(): VillagerType
}
