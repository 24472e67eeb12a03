package app.level

/** The village's walk levels by the name the dog's scenes give them (DogUfoAbductionAction: `LevelId.ROAD`). */
typealias LevelId = app.scene.walk.VillageLevel.VillageLevelId
