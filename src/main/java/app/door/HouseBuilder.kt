package app.door

import app.window.DisplayContainer
import app.window.Window2

/**
 * Makes a house's rooms, each lit as one: a room holding the window clip of its name (a named room,
 * kind 2, or a basic one, kind 1), and more windows in a room ([createWindowRoom]). How the kinds
 * differ beyond their number is shown nowhere: both rooms' lights follow the dark alone until a
 * house sets their people's hours.
 */
class HouseBuilder(private val house: HouseBase) {

    fun createNamedRoom(name: String): DisplayContainer = createRoom(2, name)

    fun createBasicRoom(name: String): DisplayContainer = createRoom(1, name)

    fun createSimpleRoom(name: String): DisplayContainer = createBasicRoom(name)

    fun createDisplayContainer(name: String): DisplayContainer = createBasicRoom(name)

    fun createWindowRoom(room: DisplayContainer, name: String): Window2 = Window2(room, name).also { room.addChild(it) }

    private fun createRoom(kind: Int, name: String): DisplayContainer {
        val room = DisplayContainer(house, kind)
        createWindowRoom(room, name)
        return room
    }
}
