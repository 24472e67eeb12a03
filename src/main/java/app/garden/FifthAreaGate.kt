/*
 * Spawn point placed at the house entrance's X on the street's center Z. Its dialog comes from the
 * area's MenController, which setupScene assigns only after this gate is built, and it never makes
 * a label.
 */
package app.garden

import script2.Script
import man.script.Man
import galvira.SpawnBehavior

class FifthAreaGate(private val area: FifthArea, id: String) : SpawnBehavior() {

    init {
        this.locationId = id
        val houseHouse = area.house.model()
        // area.street is lateinit, so it must be assigned before the gate is built or the read
        // throws.
        road = area.street
        positionX = houseHouse.enterScreenPoint.components[0]
        positionZ = area.street.centerZ()
    }

    override fun createDialog(man: Man) = area.menController.getEntryScript(man)

    override fun createLabel(man: Man, angle: Float): Script? {
        return null
    }
}
