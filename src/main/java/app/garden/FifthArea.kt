/*
 * Builds a snowy garden screen around a house, a swing bench and scenery, then connects it to the
 * shared StreetLife. buildScene adds the pieces and places the bench. setupScene registers a gate
 * spawn, a house-door visit spot and the bench, then hands them to a listening MenController.
 * setupScene reads bench and street, so it must run after buildScene and after street is assigned.
 */
package app.garden

import app.seating.Bench
import app.landscape4.BaseScreen
import app.util.FloatRange
import seasons.SnowLandscapePart
import galvira.DoorSpawn
import galvira.Street
import galvira.StreetLife

class FifthArea(private val welriVex: StreetLife) : BaseScreen() {

    lateinit var bench: Bench
    lateinit var street: Street
    lateinit var gateLocation: FifthAreaGate
    lateinit var doorLocation: DoorSpawn
    lateinit var menController: MenController

    val house = FifthAreaHouse("first_line_house_5", 245f)

    override fun buildScene() {
        addChild(house);
        house.setSceneRoot(sceneRoot())

        bench = Bench("swings", 245f, 2);
        // Base Y follows frontY. At scaleFactor 1 the front is at 910.0968 and the back at 1118.
        bench.frontY = 910.0968f * scaleFactor();
        bench.setBaseY(bench.frontY);
        bench.backY = 1118 * scaleFactor();
        // The seat range scales with the screen: at factor 0.5 it spans 705.5 to 713.5.
        bench.setSeatRange(FloatRange(1411f * scaleFactor(), 1427f * scaleFactor()));
        addChild(bench);

        addChild(SnowLandscapePart("bush7", 245F))
        addChild(SnowLandscapePart("bush8", 245F))
        val postbox = Postbox("postbox2", 245F)
        postbox.setBaseY(860f * scaleFactor())
        addChild(postbox)
        addChild(SnowLandscapePart("flamingo2", 245F))
        val fence13 = SnowLandscapePart("fence13", 245F)
        fence13.setBaseY(860f * scaleFactor())
        addChild(fence13)
        addChild(SnowLandscapePart("thuya10", 245F))
        addChild(SnowLandscapePart("thuya11", 245F))
        addChild(SnowLandscapePart("thuya12", 245F))
        addChild(SnowLandscapePart("thuya13", 245F))
    }

    override fun setupScene() {
        gateLocation = FifthAreaGate(this, "area5")
        welriVex.addSpawnLocation(gateLocation)

        doorLocation = DoorSpawn(welriVex, house.model(), "area5.house.door")
        welriVex.addVisitLocation(doorLocation)

        welriVex.addBench(bench)

        // 860 times the scale is the same base Y given to the postbox and fence13.
        menController = MenController(street, bench, doorLocation, gateLocation, 860f * scaleFactor())
        menController.attachListeners()
    }

}
