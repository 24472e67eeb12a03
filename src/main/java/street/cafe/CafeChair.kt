/*
 * Spawn point that seats one man at a cafe table. It keeps a world position, a screen position and
 * a facing, links to its CafeController and CafeTable, and records the man sitting in it. A dialog
 * request starts CafeEntranceScript in mode 3 and a label request starts it in mode 4, while
 * enterMan seats a man on the spot.
 */
package street.cafe

import man.script.Man
import rs.core.severe
import script2.Script
import galvira.SpawnBehavior
import galvira.Street

class CafeChair(
    id: String,
    street: Street,
    x: Float,
    z: Float,
    screenX: Float,
    screenY: Float,
    direction: Int

) : SpawnBehavior() {

    var cafe: CafeController? = null
    var table : CafeTable? = null
    var screenX: Float
    var screenY: Float
    var occupant: Man? = null;

    init {
        this.locationId = id
        this.road  = street
        this.positionX = x
        this.positionZ = z
        this.screenX = screenX
        this.screenY = screenY
        this.direction = direction
    }

    override fun createDialog(man: Man): Script {
        return CafeEntranceScript(man, this, 3)
    }

    override fun createLabel(man: Man, r: Float): Script {
        return CafeEntranceScript(man, this, 4)
    }

    /**
     * isEnabled2 acts as the busy flag. Entering a busy chair is logged but still carries on, and
     * the flag is set only after CafeSitScript has been started.
     */
    override fun enterMan(man: Man) {
        if (this.isEnabled2) {
            severe("CafeChairLocation.add(), chair is busy, id=" + this.locationId)
        }
        man.direction = this.direction
        man.worldZ = this.positionZ
        man.screenX = this.screenX
        man.screenY = this.screenY
        man.runScript(CafeSitScript(man, this))
        isEnabled2 = true
        man.setCafeVisitor(true)
        man.setSeated(true)
        man.setMovable(false)
    }
}
