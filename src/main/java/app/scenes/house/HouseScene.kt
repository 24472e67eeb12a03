/*
 * Builds a house scene 310 wide, adding chimney smoke, two light garlands and a clock in init,
 * then laying out its named rooms, window rooms and two doors in populateScene. The doors are kept
 * in fields so other code can reach them after population. Room and window names run from w1 to
 * w16, and both doors sit in room w14.
 */
package app.scenes.house

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.ui.lightbulbs.LightBulbsObject
import app.window.Window2
import clock.ClockObject
import seasons.ChimneySmoke

class HouseScene(path:String): HouseBase(path,310f) {

    /**
     * Assigned only in populateScene; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1:HouseDoor

    lateinit var door2:HouseDoor

    init {
        // x is 684/3, which is 228, and the second argument is 6.
        ChimneySmoke.spawn(this,(684f/3f),2f*3f,pseudoZ)

        // The two garlands differ only in bulb style and in the speed override on the second one.
        val garlandStatic = LightBulbsObject("garlandStatic")
        garlandStatic.width = 310f
        garlandStatic.bulbStyle = 2
        addChild(garlandStatic)

        val garland = LightBulbsObject("garland")
        garland.width = 310f
        garland.bulbStyle = 4
        garland.speedOverride = 0.5f
        addChild(garland)

        addChild(ClockObject("clock",310f))
    }

    override fun populateScene() {

        val root = house.builder

        val fakeWindow1 = root.createDisplayContainer("w1")
        // w1 is a plain container holding a Window2 named w2, not a room.
        val window = Window2(fakeWindow1, "w2")
        fakeWindow1.add(window)


        root.createDisplayContainer("w3")
        root.createNamedRoom("w4")

        val room5 = root.createNamedRoom("w5")
        root.createWindowRoom(room5, "w6")

        val room7 = root.createNamedRoom("w7")
        root.createWindowRoom(room7, "w8")
        root.createWindowRoom(room7, "w9")

        val room10 = root.createNamedRoom("w10")
        root.createWindowRoom(room10, "w11")

        val room12 = root.createNamedRoom("w12")
        root.createWindowRoom(room12, "w13")

        val room14 = root.createNamedRoom("w14")
        // The local vals shadow the fields, so this.door1 and this.door2 are needed to store them.
        val door1 = HouseDoor(room14, "door1")
        this.door1 = door1
        door1.dayTexture = "door_open-02"
        door1.nightTexture = "door_close-01"
        // Screen entry point from world coordinates (552, 1030) scaled by metersWorldToScreen;
        // door2 uses x 594.
        door1.enterScreenPoint =
            Vec2((552f * metersWorldToScreen), (1030f * metersWorldToScreen))
        door1.spread = 8f
        door1.doorAnimation.trackIndex = 2
        room14.add(door1)


        val door2 = HouseDoor(room14, "door2")
        this.door2 = door2
        door2.dayTexture = "door_open-02"
        door2.nightTexture = "door_close-01"
        door2.enterScreenPoint =
            Vec2((594f * metersWorldToScreen), (1030f * metersWorldToScreen))
        door2.spread = 4f
        // Only door2 overrides the animation duration, set to 120; both doors animate on track 2.
        door2.doorAnimation.duration = 120f
        door2.doorAnimation.trackIndex = 2
        room14.add(door2)


        val fakeRoom15 = root.createNamedRoom("w15")
        root.createWindowRoom(fakeRoom15, "w16")
    }

}
