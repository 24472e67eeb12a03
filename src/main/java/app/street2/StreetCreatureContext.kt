package app.street2

import app.creature.CreatureContext
import galvira.WelriVex

class StreetCreatureContext(private val welriVex: WelriVex) : CreatureContext() {

    fun getWelriVex(): WelriVex {
        return welriVex
    }

    init {
        landscapeView = welriVex.getLandscapeView()
        landscapeController = welriVex.getLandscapeController()
        // Construction throws IllegalStateException when the street has no resources.
        val cache = welriVex.resources ?: throw IllegalStateException("Required value was null.")
        armatureFactoryCollection = cache
    }
}
