package app.physics2

import app.arena.ScriptArenaActor
import app.geometry.Vec3
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.ln

class ActorPhysicsTest {
    @Test
    fun velocityEasesToItsTargetAtTheSetRate() {
        val physics = object : ScriptArenaActor("test") {}.scriptCommands
        physics.velocity = Vec3(8f, 0f, -4f)
        physics.setRate(ln(2f))
        // One second at rate ln 2 halves what is left to the target.
        physics.approach(Vec3(0f), physics.getAcceleration(), 1f)
        assertEquals(4f, physics.velocity.x, 1e-4f)
        assertEquals(-2f, physics.velocity.z, 1e-4f)
    }
}
