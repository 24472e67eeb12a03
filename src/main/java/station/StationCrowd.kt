/*
 * Fills the station street with up to 20 men and chooses where each one walks next.
 * StationStreetLife creates this class as its men controller. The base ManPopulator calls
 * createManOfKind to build a man and chooseRoute to pick each new destination. Destinations come
 * from the street life's specialBenches and disposables lists.
 */
package station

import app.seating.StreetBench as Bench
import app.seating.SeatApproach as BenchSeat
import app.random.ActionSequence
import app.random.RandomUtil
import app.random.RandomSource
import app.street.StreetArea
import man.script.GentlemanBody
import man.script.GentlemanMan
import man.script.Man
import man.script.setup
import man.ManFactory as ManKind
import man.script.WomanBody
import man.script.WomanMan
import galvira.ManPopulator
import galvira.StreetLocation

class StationCrowd(welriVex: StationStreetLife) : ManPopulator(welriVex) {

    init {
        maxMen = 20
    }

    override fun createManOfKind(kind: Int): Man {
        val canSpawn = this.canSpawnMen()
        var requestedKind = kind
        var man: Man? = null
        // Kind -1 asks for a default man first. Only if trySpawnDefault returns null is a kind
        // forced: 3 when canSpawnMen() was false on entry, otherwise 1.
        if (requestedKind == -1) {
            man = trySpawnDefault()
            if (man == null) {
                requestedKind = if (!canSpawn) 3 else 1
            }
        }
        if (man == null) {
            man = manFactory.create(requestedKind)
        }
        // Gentlemen get four palette entries, the first weighted 0.4 and three more at 0.2. Women
        // get three entries at 0.2. Other kinds keep their body as created.
        if (man is GentlemanMan) {
            (man.body as GentlemanBody).applyPalette(
                ActionSequence(
                    *arrayOf(
                        Pair(0.4f, 0),
                        Pair(0.2f, GentlemanBody.colorA()),
                        Pair(0.2f, GentlemanBody.colorB()),
                        Pair(0.2f, GentlemanBody.colorC())
                    )
                )
            )
        } else if (man is WomanMan) {
            (man.body as WomanBody).applyPalette(
                ActionSequence(
                    *arrayOf(
                        Pair(0.2f, 0),
                        Pair(0.2f, WomanBody.colorB()),
                        Pair(0.2f, WomanBody.colorA())
                    )
                )
            )
        }
        // setup runs for every man, whichever branch made him, after any palette has been applied.
        man.setup()
        return man
    }

    override fun chooseRoute(man: Man, prev: StreetLocation?, waiting: Boolean): StreetLocation {
        // Men of kind 6 may go to sit on one of the special benches
        if (ManKind.isKind(man, 6)) {
            val specialBenches = welriVex.specialBenches
            // In 60% of draws a random special bench is tried. A man whose previous location was a
            // seat on that same bench is not sent back to it.
            if (RandomSource.nextDouble() < 0.6) {
                val bench = specialBenches[
                    RandomUtil.randomInt(0, specialBenches.size - 1)
                ] as Bench
                if (prev !is BenchSeat || prev.seat.bench !== bench) {
                    val seat = bench.createApproachFor(man)
                    // A null approach falls through to a random street area. So do the other 40%
                    // of draws and every man who is not kind 6.
                    if (seat != null) {
                        return seat
                    }
                }
            }
        }
        val area =
            welriVex.disposables[RandomUtil.randomInt(0, welriVex.disposables.size - 1)] as StreetArea
        return area.createLocation()
    }

}
