package seasons

import app.moment.ModelChangeSet

/** The model's home season: the season its day is in. */
internal class HomeSeason(private val model: ModelChangeSet) {
    val name: String
        get() = model.momentWeather.getSeasonId()
}

internal val ModelChangeSet.home: HomeSeason
    get() = HomeSeason(this)

/** What a shadow reads of its context: the colour of the light on the landscape. */
internal class ContextInfo(private val context: app.thunder.LandscapeContext) {
    fun color(): Int = context.light.color
}

internal val app.thunder.LandscapeContext.info: ContextInfo
    get() = ContextInfo(this)

/** The part's landscape. */
internal fun app.landscape4.BaseScreen.landscape(): app.landscape4.LandscapeView2 = getLandscape()
