package world

/** Makes the rooms of a house part, each for the window clip of its name. */
class RoomFactory(private val part: LandscapePart) {
    val rooms = ArrayList<Room>()

    fun createRoom(name: String): Room {
        val room = Room(part, name)
        rooms.add(room)
        return room
    }

    fun addRoom(name: String) {
        createRoom(name)
    }
}
