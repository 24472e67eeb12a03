package app.palette

import app.street.symbols.VehicleSymbol
import galvira.StreetLife

/**
 * A street vehicle of the Americana's palette (PaletteSymbolB..S): its symbol is its class name.
 * Its look is shown nowhere, so each is sized as the taxi; the variant, alternate look and params a
 * factory sets are kept only. [getRange] is the depth range it is placed in (unscaled, as setSize).
 */
abstract class PaletteSymbol(welriVex: StreetLife, symbolName: String) : VehicleSymbol(welriVex, symbolName) {
    var variant = 0

    var isAlternate = false

    var isVariant = false

    val params = FloatArray(1)

    private val range = Range()

    init {
        setBaseSize(174f)
        wheelRadius = 12.85f
    }

    fun setVariantMode(value: Boolean) {
        isVariant = value
    }

    fun getRange(): Range = range

    /** The depth range, set as setSize sets it. */
    inner class Range {
        fun setBounds(min: Float, max: Float) = setSize(min, max)

        fun setRange(min: Float, max: Float) = setBounds(min, max)
    }
}

class PaletteSymbolB(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolB")
class PaletteSymbolI(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolI")
class PaletteSymbolK(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolK")
class PaletteSymbolM(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolM")

class PaletteSymbolO(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolO") {
    companion object {
        /** The index of its one param. */
        const val MAIN_PARAM = 0
    }
}

class PaletteSymbolQ(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolQ")
class PaletteSymbolR(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolR")
class PaletteSymbolS(welriVex: StreetLife) : PaletteSymbol(welriVex, "PaletteSymbolS")
