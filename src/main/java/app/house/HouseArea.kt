package app.house

import app.scene.walk.VillageLevel.VillageLevelId

/** The places around the village house an actor can be put on (the cat's roof scene: it comes down in the backyard or on the bench). */
object HouseArea {
    enum class ActorLocation(val levelId: VillageLevelId) {
        BACKYARD(VillageLevelId.BACKYARD),
        BENCH(VillageLevelId.BENCH),
        TREE(VillageLevelId.TREE),
        ROAD(VillageLevelId.ROAD),
    }
}
