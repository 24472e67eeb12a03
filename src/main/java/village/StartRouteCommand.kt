package village

import app.physics2.Command

/**
 * The way a scene's actor starts (`VillageArena.getStartRoute()`): out through the house door. It
 * puts the script's home-out ([AnimationActions.createHomeOutCommands]) in its own place in the
 * queue, ahead of what the scene queued after it.
 */
class StartRouteCommand : Command() {
    override fun start() {
        super.start()
        for (cmd in (script as AnimationActions).createHomeOutCommands()) script.processor.addPending(cmd)
        finish()
    }

    override fun getName(): String = "startRoute"
}
