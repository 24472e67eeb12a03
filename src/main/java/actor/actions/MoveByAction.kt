package actor.actions

import app.geometry.Vec2

/**
 * Walks the actor [dx] along x from where it stands when the command starts (GrandpaHomeScene: 200
 * out, then 200 back). A backwards or direction-keeping move does not turn the actor first: it
 * keeps facing the way it faced.
 */
class MoveByAction(private val dx: Float) : MoveAction() {
    private var backwards = false
    private var keepDirection = false

    fun setBackwards(value: Boolean) {
        backwards = value
        setTurnEnabled(!backwards && !keepDirection)
    }

    fun setKeepDirection(value: Boolean) {
        keepDirection = value
        setTurnEnabled(!backwards && !keepDirection)
    }

    override fun start() {
        setFinishPos(Vec2(actor.worldX + dx, Float.NaN))
        super.start()
    }
}
