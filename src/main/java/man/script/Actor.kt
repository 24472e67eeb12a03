package man.script

import app.street2.StreetCreatureContext

/**
 * Stand-in: the base of the street's creature men (BoyCreature). Their head and body sizes and
 * their motion are shown nowhere: kept only; [onUpdate] runs on each tick.
 */
abstract class Actor(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    var headSize = 0f
    var bodySize = 0f

    open fun onUpdate() {
    }

    /** The body's sway at [time] with [amplitude]; shown nowhere: the body does not move. */
    fun applyMotion(time: Float, amplitude: Float) {
    }

    override fun tick(frameDelta: Long) {
        super.tick(frameDelta)
        if (reactionLeft > 0L) reactionLeft -= frameDelta
        onUpdate()
    }

    // the figure's looks and its reaction to a tap (WomanCreature)
    /** Dresses the figure: [appearance] becomes its body and picks its looks. */
    fun setAppearance(appearance: BalloonSkin) {
        setBody(appearance)
        appearance.onUpdate()
    }

    /** The sounds a tapped figure answers with; where they are played from is shown nowhere: kept only. */
    var soundNames: Array<String> = emptyArray()

    /** The figure reacts when tapped (for [REACTION_MS]). */
    var hasReactions = false
        set(value) {
            if (value && !field) onTap.add { if (hasReactions) reactionLeft = REACTION_MS }
            field = value
        }

    private var reactionLeft = 0L

    /** The figure is reacting to a tap. */
    val reacting: Boolean
        get() = reactionLeft > 0L

    companion object {
        /** How long a tapped figure reacts (README). */
        const val REACTION_MS = 1000L
    }
}
