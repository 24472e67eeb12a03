/*
 * Builds the first garden screen: a house, a bench and snowy scenery in buildScene. setupScene
 * then registers a gate spawn, a house-door visit spot and the bench with StreetLife, and attaches
 * a MenController's listeners. setupScene needs the bench from buildScene and a street assigned
 * beforehand. The gate must exist before the controller that takes it.
 */
package app.garden

import app.seating.Bench
import app.landscape4.BaseScreen
import app.util.FloatRange
import seasons.SnowLandscapePart
import galvira.DoorSpawn
import galvira.Street
import galvira.StreetLife

class FirstArea(private val welriVex: StreetLife) : BaseScreen() {

    lateinit var bench: Bench
    lateinit var street: Street
    lateinit var gateLocation: FirstAreaGate
    lateinit var doorLocation: DoorSpawn
    lateinit var menController: MenController

    val house = FirstAreaHouse("first_line_house_0", 245f)

    override fun buildScene() {
        addChild(house);
        house.setSceneRoot(sceneRoot())

        bench = Bench("bench2", 245f, 2);
        // Base Y follows frontY. At scaleFactor 1 this is 930.0968, with the back at 1101.
        bench.frontY = 930.0968f * scaleFactor();
        bench.setBaseY(bench.frontY);
        bench.backY = 1101 * scaleFactor();
        // The seat lies at negative X here: -152 to -132 at factor 1, 20 units wide.
        bench.setSeatRange(FloatRange(-152 * scaleFactor(), -132 * scaleFactor()));
        addChild(bench);

        addChild(SnowLandscapePart("bush4", 245F))
        val bush5 = SnowLandscapePart("bush5", 245F)
        addChild(bush5)
        // Here base Y is set after the part is added, while fence12 below gets it before adding.
        bush5.setBaseY(860f * scaleFactor())
        addChild(SnowLandscapePart("bush6", 245F))
        addChild(SnowLandscapePart("flamingo1", 245F))
        val fence12 = SnowLandscapePart("fence12", 245F)
        fence12.setBaseY(860f * scaleFactor())
        addChild(fence12)
        addChild(SnowLandscapePart("thuya7", 245F))
        addChild(SnowLandscapePart("thuya8", 245F))
        addChild(SnowLandscapePart("thuya9", 245F))
    }

    override fun setupScene() {
        gateLocation = FirstAreaGate(this, "area0")
        welriVex.addSpawnLocation(gateLocation)

        doorLocation = DoorSpawn(welriVex, house.model(), "area0.house.door")
        welriVex.addVisitLocation(doorLocation)

        welriVex.addBench(bench)

        // 860 times the scale equals the base Y of bush5 and fence12.
        menController = MenController(street, bench, doorLocation, gateLocation, 860f * scaleFactor())
        menController.attachListeners()
    }

}
