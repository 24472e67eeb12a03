/*
 * A landscape part that loads the house sprite tree from the landscape's assets, builds the house
 * display for the current culture and swaps it in place whenever the culture changes. The preload
 * result feeds reflectCulture, which sets houseDisplay, and createDob then wraps that display in a
 * container, so the preload has to succeed first. It also sets up the house rooms with a Door
 * script in one of them, a fire-smoke effect, the seasonal snow layer on recolouring and a stored
 * mode value.
 */
package house

import app.thunder.Culture
import app.thunder.CultureController
import landscape.sound.FireSmoke
import rs.core.p
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import app.util.FloatRange
import world.LandscapePart
import world.Room

class VillageHouse(scale: Float) : LandscapePart("house", scale) {
    lateinit var houseMc: DisplayObjectContainer
    lateinit var spriteTree: SpriteTree
    lateinit var door: Door

    /**
     * Throws IllegalStateException when houseDisplay is still null, that is when no culture
     * display has been built yet.
     */
    override fun createDob(): DisplayObject {
        val displayObjectContainer = DisplayObjectContainer()
        displayObjectContainer.addChild(houseDisplay ?: throw IllegalStateException("Required value was null."))
        return displayObjectContainer
    }

    override fun createPreloadTask(): Task2 {
        return SpriteTreeDiskLoadTask(getViewport(), landscape.requireAssetsUrl() + "/house", 4)
    }

    override fun onDispose() {
        super.onDispose()
        // The culture listener is removed only when needsCultureUpdates() reports true.
        if (needsCultureUpdates()) {
            landscape.context.cultureController.onChange.remove(::onCultureChange)
        }

    }

    override fun createEffects() {
        super.createEffects()

        //create village house fire
        val fire = FireSmoke(stage)
        fire.setOffsetX(51f)
        fire.setOffsetY(0f)
        addEffect(fire)
    }

    /**
     * Four rooms are set up; only w2 gets the Door script, and w4 goes through addRoom rather than
     * createRoom.
     */
    override fun initDoor() {
        roomFactory.createRoom("w1")
        val room = roomFactory.createRoom("w2")
        door = Door(room)
        room.add(door)
        roomFactory.createRoom("w3")
        roomFactory.addRoom("w4")
    }

    /** The house's windows: its rooms, each with its lamp. */
    fun getWindows(): List<Room> = roomFactory.rooms

    /**
     * The roof always takes the day transform. The snow layer, if present, is shown only in the
     * season with id winter and is then tinted through the context's snow tint; outside winter it
     * is hidden and left untinted.
     */
    override fun updateColorTransform(
        dayColorTransform: FloatArray,
        nightColorTransform: FloatArray,
        night: Boolean
    ) {
        ((getContainer().getChildByNameOrNull("roof_top"))?.setColorTransform(dayColorTransform))
        val snowMc = getContainer().getChildByNameOrNull("snow_top")
        if (snowMc != null) {
            snowMc.isVisible = context.season.id == "winter"
            if (snowMc.isVisible) {
                val snowColorTransform = snowMc.requestColorTransform()
                context.applyTint(snowColorTransform, stage, "snow")
                snowMc.applyColorTransform()
            }
        }


    }

    /**
     * After the base class clears, the child named door is removed from the container if one
     * exists; a missing child is not an error.
     */
    override fun clearDoor() {
        super.clearDoor()
        val child: DisplayObject? = getContainer().getChildByNameOrNull("door")
        if (child == null) return

        getContainer().removeChild(child)


    }

    override fun onPreloadTask(preloadTask: Task2) {
        // On failure spriteTree stays uninitialised and no culture listener is added, so
        // reflectCulture never runs for this part.
        if (!preloadTask.isSuccess()) {
            return
        }
        spriteTree = (preloadTask as SpriteTreeDiskLoadTask).spriteTree as SpriteTree
        //check culture and switch
        reflectCulture()
        landscape.context.cultureController.onChange.add(::onCultureChange)
    }

    private fun onCultureChange(culture: CultureController) {
        reflectCulture()

    }


    //Update mc from SpriteTree so it can react on culture
    private fun reflectCulture() {
        // The when must cover every Culture value to compile as an expression, so a new culture
        // needs a branch here.
        val culture = landscape.context.cultureController.culture
        p("reflectCulture(), ${culture}")
        var name = when (culture) {
            Culture.RUSSIA, Culture.CIS -> "VillageHouse"
            Culture.WEST -> "WesternHouse"

        }
        val replacePart = spriteTree.getDisplayObject(name) as DisplayObjectContainer
        houseMc = replacePart
        // This local shadows the houseMc property: the property now holds the replacement, and the
        // local holds the previous display.
        val houseMc = houseDisplay
        houseDisplay = replacePart
        // On the first load there is no previous display, and a previous display without a parent
        // has nothing to swap; in both cases only houseDisplay changes.
        if (houseMc == null) return
        val c = houseMc.parent
        if (c == null) return
        // Fire is detached before the old display leaves its parent and attached to the
        // replacement afterwards; the new house is added after the parent's existing children.
        detachFire()
        c.removeChild(houseMc)
        c.addChild(replacePart)
        attachFire(replacePart)

    }

    companion object {
        /**
         * Fixed range exposed read-only through doorPosition.
         */
        private val DOOR_POSITION = FloatRange(-400f, 164f)
        private const val DEFAULT_MODE = 0

        val doorPosition: FloatRange
            get() = DOOR_POSITION
    }



    // the house's mode (GrandpaSunbatheScene puts it back to its default); what a mode shows is shown nowhere: kept only
    private var mode = DEFAULT_MODE

    /**
     * Only stores the value; nothing in this class reads mode.
     */
    fun setMode(value: Int) {
        mode = value
    }

    fun getDefaultMode(): Int = DEFAULT_MODE
}
