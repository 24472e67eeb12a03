/*
 * Base for parts that start hidden and call the subclass's onModelChanged on full or season
 * deltas. Deltas that arrive while detached are logged and dropped. It also supplies an asset URL
 * from assetName and a display name.
 */
package seasons

import app.season.ClimateTable
import app.thunder.ContextDelta
import app.landscape4.BaseScreen
import rs.core.severe

/**
 * Part that is refreshed when the season changes.
 */
abstract class SeasonalSprite(name: String?, dobName: String? = null) : BaseScreen(name, dobName) {

    private var customName: String? = null
    @JvmField
    var assetName: String? = null
    @JvmField
    protected var seasonName: String? = null

    init {
        isVisibleFlag = false
    }

    protected abstract fun onModelChanged()

    override fun onDelta(delta: ContextDelta) {
        if (!attached) {
            severe("SeasonBook, model change event when not attached")
            return
        }
        if (delta.all || delta.season) {
            updateLabel()
        }
    }

    /**
     * Returns null when no asset name is set.
     */
    fun getAssetUrl(): String? {
        assetName?.let { return "assets://$it" }
        return null
    }

    /**
     * A custom name wins over everything else. Otherwise the home name goes through the climate
     * table lookup, which runs even when a custom name is set.
     */
    protected fun getDisplayName(): String {
        val landscapeName = landscapeContext().model.home.name
        val name = localize(landscapeName)
        customName?.let {
            return it
        }
        return name
    }

    // maps the name through the landscape's climate table, if any
    private fun localize(name: String): String {
        val climate = landscape().climateId()
        if (climate != null) {
            ClimateTable.lookupSeasonName(ClimateTable.climateTable, climate, name)?.let {
                return it
            }
        }
        return name
    }

    fun setCustomName(s: String?) {
        customName = s
    }

    private fun updateLabel() {
        onModelChanged()
    }

}
