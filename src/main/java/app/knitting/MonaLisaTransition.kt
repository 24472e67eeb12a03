package app.knitting

import actor.actions.ExtractAiCommand
import actor.actions.MoveAction
import app.arena.ActorPairController
import app.arena.ScriptArenaActor as ArenaScript
import app.physics2.BarrierCommand
import app.physics2.DelayAction
import grandma.GrandmaBenchScript
import grandpa.GrandpaArtist
import kotlin.random.Random

/**
 * Grandpa paints the Mona Lisa while grandma on the bench watches and reacts.
 */
class MonaLisaTransition(
    a: ArenaScript,
    b: ArenaScript,
    startNow: ActorPairController.StartMode
) : ActorPairController(a, b, startNow) {

    override fun onThinkingA(s: ArenaScript) {
        require(s is GrandpaArtist)
        val artist = s as GrandpaArtist

        // show Mona Lisa painting
        artist.addAction(artist.ArtistAction("artist/monalisa/start"))

        // add painting animation
        val monalisaAnim1 = GrandpaArtist.getMonaLisaIdleAnims()
        val monalisaAnim2 = GrandpaArtist.getMonaLisaPaintAnims()
        // The idle list must hold at least 7 entries and the paint list at least 6. Before each of
        // the 6 paint strokes, an idle is inserted with a 1-in-3 chance.
        for (i in 0 until 6) {
            if (Random.nextInt(3) == 0) {
                artist.addAction(artist.ArtistAction(monalisaAnim1[i]))
            }
            artist.addAction(artist.ArtistAction(monalisaAnim2[i]))
        }

        // finish portrait
        artist.addAction(artist.ArtistAction(monalisaAnim1[6]))

        // wait for transition to finish
        artist.addAction(BarrierCommand())

        // remove Mona Lisa painting
        artist.addAction(artist.ArtistAction("artist/monalisa/finish"))
        artist.addAction(MoveAction(9))
        artist.addAction(ExtractAiCommand())
    }

    override fun onThinkingB(s: ArenaScript) {
        require(s is GrandmaBenchScript) { "grandma on bench expected" }
        val bench = s as GrandmaBenchScript

        // show Mona Lisa to grandma
        bench.addAction(bench.BenchActionScript("monalisa/start"))
        bench.addAction(bench.BenchActionScript("monalisa/idle"))

        // wait for transition to finish
        bench.addAction(BarrierCommand())

        // wait a little
        bench.addAction(DelayAction(3000))

        // reaction
        bench.addAction(bench.BenchActionScript("monalisa/reaction"))
        // The reaction plays twice in a row.
        bench.addAction(bench.BenchActionScript("monalisa/reaction"))

        // finish interaction
        bench.addAction(ExtractAiCommand())
    }
}
