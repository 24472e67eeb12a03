package app.street2

import app.creature.CreatureContext
import galvira.WelriVex

class StreetCreatureContext(private val welriVex: WelriVex) : CreatureContext() {

    fun getWelriVex(): WelriVex {
        return welriVex
    }

    init {
        landscapeView = welriVex.landscapeView
        landscapeController = welriVex.landscape
        // Construction throws IllegalStateException when the street has no resources.
        val cache = welriVex.armatureCache ?: throw IllegalStateException("Required value was null.")
        armatureFactoryCollection = cache
    }
}
