/*
 * Produces the next street actor by weighted random choice among vehicle symbols, a pedestrian and
 * a scaled actor. createActor builds one and calls initDepth on it before returning it. When
 * traffic is clear, a 10% roll first returns a variant 1 PaletteSymbolQ; otherwise a fresh
 * weighted sequence is built and one entry is picked.
 */
package app.street.life

import app.palette.PaletteSymbolB
import app.palette.PaletteSymbolI
import app.palette.PaletteSymbolK
import app.palette.PaletteSymbolM
import app.palette.PaletteSymbolO
import app.palette.PaletteSymbolQ
import app.palette.PaletteSymbolR
import app.palette.PaletteSymbolS
import app.street.actor.CarActor as PaletteActor
import app.palette.SchoolBusSymbol
import app.palette.TaxiSymbol
import app.palette.WvBugSymbol
import app.random.ActionSequence
import app.random.RandomSource
import app.random.RandomUtil
import galvira.ActorFactory
import galvira.StreetLife

class WelriVexFactory (welriVex: StreetLife) : ActorFactory (welriVex) {
    /**
     * Every candidate, createPedestrian and createScaledActor included, is constructed on each
     * call before one is picked; the weights sum to 1.45.
     */
    private fun createLayerSet (): ActionSequence<Any> {
        return ActionSequence(
            0.2f to PaletteSymbolS(welriVex),
            0.2f to PaletteSymbolR(welriVex).apply {
                // Picks variant 1 or 0 at random.
                variant = RandomUtil.pickRandomInt(intArrayOf(1, 0))
                val p = getRange()
                p.setBounds(0.1f, 0.3f)
            },
            0.1f to PaletteSymbolK(welriVex),
            0.1f to PaletteSymbolQ(welriVex),
            0.1f to PaletteSymbolQ(welriVex).apply { variant = 2 },
            0.1f to TaxiSymbol(welriVex).apply { taxiActive = false },
            0.05f to WvBugSymbol(welriVex),
            0.05f to PaletteSymbolI(welriVex),
            0.2f to TaxiSymbol(welriVex).apply {
                taxiActive = true
            },
            0.05f to PaletteSymbolO(welriVex).apply {
                params[PaletteSymbolO.MAIN_PARAM] = 0.6f
            },
            0.05f to PaletteSymbolB(welriVex),
            0.01f to PaletteSymbolM(welriVex).apply {
                // Roughly half of these get the alternate form.
                if (RandomSource.Default.nextFloat() < 0.5) {
                    isAlternate = true
                }
            },
            0.1f to SchoolBusSymbol(welriVex),
            0.03f to PaletteSymbolK(welriVex).apply {
                isVariant = true
                setVariantMode(true)
                getRange().setBounds(0.15f, 0.2f)
            },
            0.01f to createPedestrian(),
            0.1f to createScaledActor()
        )
    }

    private fun buildWelriVex (): PaletteActor {
        if (isTrafficClear() && RandomSource.Default.nextFloat() < 0.1) {
            // The cast throws if the picked symbol is not a PaletteActor; the same holds for the
            // weighted pick below.
            return PaletteSymbolQ(welriVex).apply { variant = 1 } as PaletteActor
        }
        return createLayerSet().pick() as PaletteActor
    }

    override fun createActor (): PaletteActor {
        val sL = buildWelriVex()
        sL.initDepth()
        return sL
    }
}
