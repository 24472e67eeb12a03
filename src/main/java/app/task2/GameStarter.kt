/*
 * Runs one child game inside a host view. startGame turns off HUD input and the event box,
 * attaches the game to the screen and starts it. It then sets gameStarted on the main thread and
 * signals changeSignal. When the game's finished event fires, input is turned back on and disposal
 * is queued for when the game stops. gameStarted is then cleared with a second signal.
 * requestGameStop asks the view thread to stop the held game, and only one game may be held at a
 * time.
 */
package app.task2

import lifecycle.ChildRunner
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import app.util.Clock
import theme.attributes.HostView

class GameStarter(
    val view: HostView
) {
    /**
     * Changed only inside main-thread posts, so it can lag behind game being set or cleared; each
     * change is followed by changeSignal dispatching null.
     */
    var gameStarted = false
    var game: ChildRunner? = null
        private set
    val changeSignal = EventDispatcher<Any?>()

    private val gameStartListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            val screen = view.screen
            screen.hud.inputEnabled = true
            screen.eventBox.isEnabled = true

            // game is still set here because only disposeAction clears it, and that runs later,
            // once the game reports it has stopped.
            val g = checkNotNull(game)
            g.whenStopped(disposeAction)
            Clock.mainThread().post {
                gameStarted = false
                changeSignal.dispatch(null)
            }
        }
    }


    /**
     * Removes the game from the screen, disposes it and clears game, which lets startGame accept a
     * new game.
     */
    private val disposeAction: () -> Unit = {
        val screen = view.screen
        screen.removeGame()
        val g = checkNotNull(game)
        g.dispose()
        game = null
    }

    /**
     * The main queue is flushed first so pending start or finish posts are applied before
     * gameStarted is read. Returns false when the stage root is inactive; otherwise it returns
     * gameStarted as it is now, while the actual stop happens later on the view thread.
     */
    fun requestGameStop(): Boolean {
        Clock.mainThread().queue.flush()
        if (!view.stageRoot.isActive) {
            return false
        }
        view.thread.post {
            if (!view.isDisposing) {
                val g = game
                if (g != null && !g.stopped) {
                    g.stop()
                }
            }
        }
        return gameStarted
    }

    fun startGame(game: ChildRunner) {
        view.thread.poll()
        // A second start is refused while a game is held or the started flag is still set; it only
        // logs and returns.
        if (this.game != null || gameStarted) {
            severe("Game is not null")
            return
        }
        this.game = game
        val screen = view.screen
        screen.hud.inputEnabled = false
        screen.eventBox.isEnabled = false
        screen.addGame(game)
        game.getFinishedEvent().addListener(gameStartListener)
        game.start()
        view.screen.validate()
        Clock.mainThread().post {
            gameStarted = true
            changeSignal.dispatch(null)
        }
    }

}
