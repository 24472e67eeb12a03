/*
 * Wraps a StreetLife and copies its landscape view, controller and armature cache into the
 * creature context. Construction throws IllegalStateException if the armature cache is null.
 */
package app.street2

import app.creature.CreatureContext
import galvira.StreetLife

class StreetCreatureContext(private val welriVex: StreetLife) : CreatureContext() {

    fun getWelriVex(): StreetLife {
        return welriVex
    }

    init {
        landscapeView = welriVex.landscapeView
        landscapeController = welriVex.landscape
        val cache = welriVex.armatureCache ?: throw IllegalStateException("Required value was null.")
        armatureFactoryCollection = cache
    }
}
