/*
 * Builds the third garden screen with a BalloonSkin as the house, a lounge bench, a postbox and
 * snowy scenery. setupScene registers the gate spawn, the house-door visit spot and the bench with
 * StreetLife, then creates a MenController. Unlike the other areas, it calls start() on the
 * controller instead of attachListeners(). The gate reads house and street, so buildScene must
 * have run and street must be set before setupScene.
 */
package app.garden

import app.seating.Bench
import app.landscape4.BaseScreen
import app.util.FloatRange
import seasons.SnowLandscapePart
import galvira.DoorSpawn
import galvira.Street
import galvira.StreetLife

class ThirdArea(private val welriVex: StreetLife) : BaseScreen() {

    lateinit var house: BalloonSkin

    lateinit var bench: Bench
    lateinit var street: Street

    lateinit var gateLocation: ThirdAreaGate
    lateinit var doorLocation: DoorSpawn
    lateinit var menController: MenController

    override fun buildScene() {
        house = BalloonSkin("first_line_house_3", 245f)
        addChild(house);
        house.setSceneRoot(sceneRoot())

        // Read after the house is added and reused for every bench and fence height.
        val scale = scaleFactor()

        bench = Bench("loungePlace", 245f, 2);
        bench.frontY = 929.0968f * scale;
        bench.setBaseY(bench.frontY);
        bench.backY = 1106 * scale;
        // At scaleFactor 1 the seat spans 844 to 873, 29 units, wider than the 16 or 20 of the
        // other areas.
        bench.setSeatRange(FloatRange(844f * scale, 873f * scale));
        addChild(bench);

        addChild(SnowLandscapePart("bush2", 245F))
        // This postbox gets no setBaseY call, unlike postbox2 in the fifth area.
        addChild(Postbox("postbox", 245F))
        addChild(SnowLandscapePart("grill", 245F))
        addChild(SnowLandscapePart("pool", 245F))
        addChild(SnowLandscapePart("thuya4", 245F))
        addChild(SnowLandscapePart("thuya5", 245F))
        addChild(SnowLandscapePart("thuya6", 245F))
        val fence6 = SnowLandscapePart("fence6", 245F)
        fence6.setBaseY(860f * scale)
        addChild(fence6)
        val fence7 = SnowLandscapePart("fence7", 245F)
        // fence7 uses 974, while fence6 and fence8 use 860.
        fence7.setBaseY(974f * scale)
        addChild(fence7)
        val fence8 = SnowLandscapePart("fence8", 245F)
        fence8.setBaseY(860f * scale)
        addChild(fence8)
        addChild(SnowLandscapePart("fence9", 245F))
    }

    override fun setupScene() {
        gateLocation = ThirdAreaGate(this, "area3")
        welriVex.addSpawnLocation(gateLocation)

        doorLocation = DoorSpawn(welriVex, house.model(), "area3.house.door")
        welriVex.addVisitLocation(doorLocation)

        welriVex.addBench(bench)

        // the controller is started before it is stored
        menController = MenController(street, bench, doorLocation, gateLocation, 860f * scaleFactor()).apply { start() }
    }

}
