package seasons

import app.landscape4.BaseScreen
import app.landscape4.LandscapeView2
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

/**
 * Stand-in (start chain: VillageLandscape): the group of parts that follow the season. Given a
 * season id, it shows the landscape's season content, the sprite tree `<assets>/<season id>`
 * (season id.png and .bin, as SpriteTreeDiskLoadTask reads them), whose symbol of that name is its
 * clip; its parts find their clips in it by name. How it switches the content by season is shown
 * nowhere in the project, so it loads that one tree. Without a season id it only holds its children.
 */
class SeasonLandscapePart : BaseScreen() {
    private var groupName: String? = null
    private var seasonId: String? = null
    private var spriteTree: SpriteTree? = null

    fun setGroupName(value: String?) {
        groupName = value
    }

    fun setSeasonId(value: String?) {
        seasonId = value
        path = value
    }

    override fun createPreloadTask(): Task2? =
        seasonId?.let { SpriteTreeDiskLoadTask(getViewport(), landscape.requireAssetsUrl() + "/" + it, 4) }

    override fun onPreloadTask(preloadTask: Task2) {
        if (preloadTask.isSuccess()) spriteTree = (preloadTask as SpriteTreeDiskLoadTask).spriteTree
    }

    override fun createDob(): DisplayObject = seasonId?.let { spriteTree?.getDisplayObject(it) } ?: super.createDob()

    /** A symbol of the season content (a lantern's ground light), made anew for each part that asks; else the parent's. */
    override fun findChild(path: String): DisplayObject? =
        spriteTree?.takeIf { it.findDob(path) != null }?.createDisplayObject(path) ?: super.findChild(path)

    override fun onDispose() {
        spriteTree?.dispose()
        spriteTree = null
    }

    private var owner: LandscapeView2? = null
    private var ownerKind = 0

    /** AirportLandscape's form: the landscape that owns the group, and a kind (2 there). */
    fun setOwner(landscape: LandscapeView2, kind: Int) {
        owner = landscape
        ownerKind = kind
    }
}
