/*
 * Builds the second garden screen. Here the house and bench are created inside buildScene, and
 * fences and a shadow get explicit base heights. setupScene registers a gate spawn, a house-door
 * visit spot and the bench with StreetLife, then attaches a MenController's listeners. Because
 * house is lateinit, the gate and door built in setupScene fail unless buildScene ran first.
 */
package app.garden

import app.seating.Bench
import app.landscape4.BaseScreen
import app.util.FloatRange
import seasons.Shadow
import seasons.SnowLandscapePart
import galvira.DoorSpawn
import galvira.Street
import galvira.StreetLife

class SecondArea(private val welriVex: StreetLife) : BaseScreen() {

    lateinit var house: SecondAreaHouse

    lateinit var bench: Bench
    lateinit var street: Street

    lateinit var gateLocation: SecondAreaGate
    lateinit var doorLocation: DoorSpawn
    lateinit var menController: MenController

    override fun buildScene() {
        // Read once and reused for every height below.
        val scale = scaleFactor()

        house = SecondAreaHouse("first_line_house_2", 245f)
        addChild(house)
        house.setSceneRoot(sceneRoot())

        bench = Bench("bench1", 245f, 2);
        bench.frontY = 930.0968f * scale;
        bench.setBaseY(bench.frontY);
        bench.backY = 1101 * scale;
        // At scaleFactor 1 the seat spans 170 to 190, 20 units.
        bench.setSeatRange(FloatRange(170f * scale, 190f * scale));
        addChild(bench);

        val fence2 = SnowLandscapePart("fence2", 245F)
        fence2.setBaseY(860f * scale)
        addChild(fence2)
        val fence3 = SnowLandscapePart("fence3", 245F)
        fence3.setBaseY(860f * scale)
        addChild(fence3)
        val fence4 = SnowLandscapePart("fence4", 245F)
        // fence4 gets base Y 974, unlike the 860 of fence2 and fence3.
        fence4.setBaseY(974f * scale)
        addChild(fence4)
        addChild(SnowLandscapePart("fence5", 245F))
        val shadow = Shadow("shadow", 245F)
        shadow.setBaseY(852f * scale)
        addChild(shadow)
    }

    override fun setupScene() {
        gateLocation = SecondAreaGate(this, "area2")
        welriVex.addSpawnLocation(gateLocation)

        doorLocation = DoorSpawn(welriVex, house.model(), "area2.house.door")
        welriVex.addVisitLocation(doorLocation)

        welriVex.addBench(bench)

        // 860 times the scale matches the base Y of fence2 and fence3.
        menController = MenController(street, bench, doorLocation, gateLocation, 860f * scaleFactor())
        menController.attachListeners()
    }

}
