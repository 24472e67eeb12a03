/*
 * Base for street locations that spawn or admit men. Hooks do nothing by default, and createLabel
 * returns null.
 */
package galvira

import script2.Script
import man.script.Man

abstract class SpawnBehavior : StreetLocation() {
    private var enabled2 = false

    open fun createLabel(man: Man, v: Float): Script? {
        return null
    }

    open var isEnabled2: Boolean
        get() = enabled2
        set(value) {
            enabled2 = value
        }

    open fun enterMan(man: Man) {
    }

    open fun spawnMan(man: Man) {
    }
}
