package seasons

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: VillageLandscape): the group of parts that follow the season. How it
 * switches its parts by season is shown nowhere in the project, so it does nothing beyond
 * [BaseScreen]: it holds its children and keeps the group name and season id it is given.
 */
class SeasonLandscapePart : BaseScreen() {
    private var groupName: String? = null
    private var seasonId: String? = null

    fun setGroupName(value: String?) {
        groupName = value
    }

    fun setSeasonId(value: String?) {
        seasonId = value
    }
}
