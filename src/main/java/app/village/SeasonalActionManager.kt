/*
 * Keeps the list of landscape actions that suit the current season and culture. init stores the
 * season and culture, subscribes to context changes and builds the first list. Each later context
 * change that reports a new season or culture rebuilds the list. A rebuild filters the manifest's
 * actions by fixed id lists, then dispatches the landscape's layout signal so listeners can read
 * the new actions array. dispose removes the context listener.
 */
package app.village

import app.moment.MomentWeather
import app.thunder.LandscapeContextDelta
import app.thunder.Culture
import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.lib.mp.model.landscape.ui.LandscapeAction

class SeasonalActionManager(private val landscape: VillageLandscape) {
    /**
     * Both lateinit fields are first set in init; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentSeasonId: String
    lateinit var currentCulture: Culture
    var actions = arrayOf<LandscapeAction>()
        private set
    /**
     * These ids are kept only while the season id is "winter"; moroz also needs the Russia
     * culture.
     */
    private val winterActionIds = arrayOf("sleigh", "skating", "ski", "snowman", "snowball", "moroz", "santa")
    /**
     * These ids are dropped while the season id is "winter" and kept in every other season.
     */
    private val summerActionIds = arrayOf(
        "sunbathe", "swim", "duck", "spade", "mushroom", "butterfly", "firefly", "bug", "dragonfly",
        "stork"
    )


    /**
     * Read from the context on each access, so it always reflects the current model.
     */
    val seasonModel: MomentWeather get() = landscape.context.model.momentWeather

    fun dispose() {
        landscape.context.onChange.removeListener(this::onContextChange)
    }

    /**
     * Called when the landscape context changes.
     * Refreshes the actions when the season or the culture has changed.
     */
    private fun onContextChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        // Returns early when the delta touches neither season nor culture; the casts throw if the
        // event is not a DeltaEvent carrying a LandscapeContextDelta.
        if (!delta.seasonChanged && !delta.cultureChanged) return

        val s = this.seasonModel.getSeasonId()
        val c = landscape.context.culture
        // The delta flags alone don't rebuild: the list is rebuilt only when the stored season or
        // culture really differs.
        if (currentSeasonId != s || currentCulture != c) {
            currentSeasonId = s
            currentCulture = c
            updateActions()
        }
    }

    private fun updateActions() {
        val actions = ArrayList<LandscapeAction>()
        for (action in landscape.requireInfo().manifest.requireActions) {
            val id = action.id
            // Actions that don't fit the current season or culture are left out
            val skipAction = id in winterActionIds && this.currentSeasonId != "winter" || (id in summerActionIds) && this.currentSeasonId == "winter" || (id == "scythe") && (currentSeasonId != "summer" && currentSeasonId != "autumn") || (id == "baba_yaga") && currentCulture != Culture.RUSSIA || (id == "witch") && currentCulture == Culture.RUSSIA || (id == "gorynych") && currentCulture != Culture.RUSSIA || (id == "dragon") && currentCulture == Culture.RUSSIA || (id == "moroz") && currentCulture != Culture.RUSSIA
            if (skipAction) continue
            actions.add(action)
        }
        // A new array replaces the old one, so an array read earlier keeps its contents.
        this.actions = actions.toTypedArray()
        this.landscape.onLayout.dispatch()
    }

    fun init() {
        this.currentSeasonId = this.seasonModel.getSeasonId()
        this.currentCulture = this.landscape.context.culture
        // The listener is added only after both fields are set, so onContextChange always has
        // values to compare against.
        this.landscape.context.onChange.addListener(this::onContextChange)
        // This first build also dispatches onLayout.
        this.updateActions()
    }

}
