package app.village

/** The village's walk target: a plain [app.arena.ArenaTarget] (the scenes make one and hand it to GoTargetGrandpaTask). */
typealias VillageTarget = app.arena.ArenaTarget
