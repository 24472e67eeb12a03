package seasons

import app.landscape4.BaseScreen
import app.landscape4.LandscapeView2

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

    private var owner: LandscapeView2? = null
    private var ownerKind = 0

    /** AirportLandscape's form: the landscape that owns the group, and a kind (2 there). */
    fun setOwner(landscape: LandscapeView2, kind: Int) {
        owner = landscape
        ownerKind = kind
    }
}
