package app.window

import world.LandscapePart

/**
 * A house of a hill (Hill1Landscape, Hill2Landscape): the clip [name] of the hill, [distance]
 * meters away, with a room for each of its window clips named in [windows]; the rooms' lights
 * follow the landscape's dark, as world.LandscapePart lights its rooms.
 */
class House(name: String, distance: Float) : LandscapePart(name, distance) {
    private val windows = ArrayList<String>()

    fun getWindows(): MutableList<String> = windows

    override fun initDoor() {
        windows.forEach { roomFactory.createRoom(it) }
    }
}
