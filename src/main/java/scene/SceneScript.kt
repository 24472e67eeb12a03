package scene

import app.arena.ScriptArenaActor

// GrandpaWander's bench branch (5% of its starts, only once the stage's own scene script has run
// out): the stage is an arena actor (VillageArena.horse) and the schedule a queue of scripts run
// one after another (script2.ScriptQueue).
typealias SceneStage = app.arena.ArenaActor
typealias SceneScript = script2.ScriptQueue

/** Stand-in: the stage's scene task; what it plays on the stage is shown nowhere: it finishes at once. */
class SceneScriptTask : ScriptArenaActor("scene_task") {
    override fun doStart() {
        startActivity()
    }
}
