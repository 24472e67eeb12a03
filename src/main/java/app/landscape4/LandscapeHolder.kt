/*
 * Abstract load task that carries a landscape context and id, plus a lateinit landscape view that
 * throws if it is read before it has been assigned.
 */
package app.landscape4

import app.thunder.LandscapeContext
import rs.core.task.LoadTask

abstract class LandscapeHolder(
    @JvmField protected var context: LandscapeContext,
    @JvmField var landscapeId: String
) : LoadTask() {
    lateinit var landscape: LandscapeView2
}
