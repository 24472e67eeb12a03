/*
 * Spawn point for the second area at the house entrance's X on the street's center Z. Its dialog
 * comes from the area's MenController, and it never makes a label.
 */
package app.garden

import script2.Script
import man.script.Man
import galvira.SpawnBehavior

class SecondAreaGate(private val area: SecondArea, id: String) : SpawnBehavior() {

    init {
        this.locationId = id
        // SecondArea.house is lateinit, so this needs buildScene to have run before the gate is
        // built.
        val houseHouse = area.house.model()
        road = area.street
        positionX = houseHouse.enterScreenPoint.components[0]
        positionZ = area.street.centerZ()
    }

    override fun createDialog(man: Man) = area.menController.getEntryScript(man)

    override fun createLabel(man: Man, angle: Float): Script? {
        return null
    }
}
