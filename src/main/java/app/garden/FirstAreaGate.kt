/*
 * Spawn point for the first area at the house entrance's X on the street's center Z. Dialogs come
 * from the area's MenController, and no label is made.
 */
package app.garden

import script2.Script
import man.script.Man
import galvira.SpawnBehavior

class FirstAreaGate(private val area: FirstArea, id: String) : SpawnBehavior() {

    init {
        this.locationId = id
        val houseHouse = area.house.model()
        // Reads the lateinit street, so FirstArea.street must be set before setupScene builds this
        // gate.
        road = area.street
        positionX = houseHouse.enterScreenPoint.components[0]
        positionZ = area.street.centerZ()
    }

    override fun createDialog(man: Man) = area.menController.getEntryScript(man)

    override fun createLabel(man: Man, angle: Float): Script? {
        return null
    }
}
