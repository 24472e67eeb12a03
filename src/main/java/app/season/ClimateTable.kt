/*
 * Translates season ids between climates through a lazily built table keyed by from-climate, then
 * to-climate, then season id. It holds only continental to mediterranian and the reverse, and
 * season ids with no entry give null.
 */
package app.season

object ClimateTable {
    @JvmField
    var mediterraneanClimate = "mediterranian"
    @JvmField
    var continentalClimate = "continental"

    /**
     * Taken once from continentalClimate at initialisation; reassigning that field later leaves
     * this unchanged.
     */
    private var defaultClimate = continentalClimate


    val climateTable by lazy {
        buildTable()
    }

    private fun getTable() :HashMap<String, HashMap<String, HashMap<String, String>>> {
        return climateTable
    }

    @JvmStatic
    fun lookupSeasonName(fromClimate: String, toClimate: String, seasonId: String): String? {
        // An unknown fromClimate throws at !! and an unknown toClimate throws RuntimeException;
        // only a missing seasonId gives null, as for autumn from mediterranian to continental.
        val climateMap: HashMap<String, HashMap<String, String>> =
            (getTable()[fromClimate])!!
        val seasonMap: HashMap<String, String>? = climateMap[toClimate]
        if (seasonMap == null) {
            throw RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId)
        }
        return seasonMap[seasonId]
    }

    /**
     * The name of season [seasonId] of the default climate in [climate], by [table]: the id itself
     * when [climate] is the default one.
     */
    @JvmStatic
    fun lookupSeasonName(table: HashMap<String, HashMap<String, HashMap<String, String>>>, climate: String, seasonId: String): String? {
        if (climate == defaultClimate) return seasonId
        return table[defaultClimate]?.get(climate)?.get(seasonId)
    }

    /**
     * Keys are literals matching the two climate fields' initial values. Example: continental to
     * mediterranian turns autumn and naked into winter.
     */
    private fun buildTable(): HashMap<String, HashMap<String, HashMap<String, String>>> {
        val result = HashMap<String, HashMap<String, HashMap<String, String>>>()
        var from = "continental"

        var map1 = HashMap<String, HashMap<String, String>>()
        result[from] = map1
        var map2 = HashMap<String, String>()
        map1["mediterranian"] = map2
        map2["winter"] = "winter"
        map2["spring"] = "spring"
        map2["summer"] = "summer"
        map2["autumn"] = "winter"
        map2["naked"] = "winter"

        from = "mediterranian"

        map1 = HashMap<String, HashMap<String, String>>()
        result[from] = map1
        map2 = HashMap<String, String>()
        map1["continental"] = map2
        map2["winter"] = "naked"
        map2["spring"] = "spring"
        map2["summer"] = "summer"

        return result
    }
}
