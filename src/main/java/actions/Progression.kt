/*
 * Holds per-level tuning values for the football game. setLevel resets every value to its default
 * and then applies overrides for the given level.
 */
package actions

class Progression {
    companion object {

    }

    /**
     * Stays -1 only until init calls setLevel(1).
     */
    private var level = -1

    fun getLevel(): Int {
        return level
    }
    var ballSpeed = 0f
        private set
    var kickForce = 0f
        private set
    var spin = 0f
        private set
    var aimRange = 0f
        private set
    var wind = Float.NaN
        private set
    var scale = 0f
        private set

    init {
        setLevel(1)
    }

    /**
     * The >= checks stack, so level 5 ends with ball speed 1.2, kick 2 and wind 2. Level 6 undoes
     * these to speed 1, kick 1 and wind 0.5. Levels above 8 keep speed 1.2 and kick 2.
     */
    fun setLevel(value: Int) {
        level = value
        scale = 1f
        ballSpeed = 1f
        kickForce = 1f
        spin = 0.2f
        aimRange = 1.2f
        wind = 1f
        if (value == 1) {
            ballSpeed = 0.9f
            spin = 0f
        }
        if (value == 2) {
            kickForce = 1f
            spin = 0.2f
        }
        if (value >= 3) {
            kickForce = 2f
            spin = 0.2f
        }
        if (value >= 4) {
            ballSpeed = 1.2f
        }
        if (value == 5) {
            wind = 2f
        }
        if (value == 6) {
            ballSpeed = 1f
            kickForce = 1f
            wind = 0.5f
        }
        if (value == 7) {
            ballSpeed = 0.75f
            wind = 1f
        }
        if (value == 8) {
            ballSpeed = 1.5f
            spin = 0.4f
        }
    }
}
