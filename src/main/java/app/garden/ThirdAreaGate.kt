/*
 * Spawn point for the third area at the house entrance's X on the street's center Z. Its dialog
 * comes from the area's MenController, and it never makes a label.
 */
package app.garden

import script2.Script
import man.script.Man
import galvira.SpawnBehavior

class ThirdAreaGate(private val area: ThirdArea, id: String) : SpawnBehavior() {

    init {
        this.locationId = id
        val houseHouse = area.house.model()
        road = area.street
        positionX = houseHouse.enterScreenPoint.components[0]
        positionZ = area.street.centerZ()
    }

    /**
     * ThirdArea stores menController only after start() returns, so this works only once
     * setupScene has finished.
     */
    override fun createDialog(man: Man) = area.menController.getEntryScript(man)

    override fun createLabel(man: Man, angle: Float): Script? {
        return null
    }
}
