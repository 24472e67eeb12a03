package app.door

import app.window.DisplayContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class HouseDoorTest {
    private class House : HouseBase("house", 225f) {
        lateinit var door: HouseDoor
        override fun buildScene() {
            val room = DisplayContainer(this, 1)
            door = HouseDoor(room).apply {
                dayTexture = "door_open-01"
                nightTexture = "door_close-01"
            }
            room.addChild(door)
        }
    }

    private fun clip(name: String) = DisplayObjectContainer().also { it.name = name }

    @Test
    fun doorShowsItsOpenFrameWhileOpenAndGoesWithItsHouse() {
        val open = clip("door_open-01")
        val shut = clip("door_close-01")
        val content = DisplayObjectContainer()
        content.addChild(DisplayObjectContainer().apply { name = "door"; addChild(open); addChild(shut) })
        val house = House()
        house.attach(content)
        val door = house.door
        assertEquals(listOf(door), house.doors)
        assertFalse(open.isVisible)
        assertTrue(shut.isVisible)
        door.setOpen(true)
        assertTrue(door.isOpen)
        assertTrue(open.isVisible)
        assertFalse(shut.isVisible)
        door.setOpen(false)
        assertFalse(open.isVisible)
        assertTrue(shut.isVisible)
        house.detach()
        assertTrue(house.doors.isEmpty())
    }
}
