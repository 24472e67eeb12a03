package galvira

/**
 * Stand-in: the street's rain effect that the men controller switches on in wet weather (its
 * populator's walkers under rain). What it does to the walkers or shows is shown nowhere, so it keeps
 * its on/off state only.
 */
class AvenueWalkScript(val populator: ManPopulator) {
    var isEnabled = false
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    fun dispose() {
        isEnabled = false
    }
}
