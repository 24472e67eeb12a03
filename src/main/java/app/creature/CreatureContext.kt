/*
 * Holds what a creature needs at construction: the landscape view, which Creature requires, an
 * optional weather override and the armature cache.
 */
package app.creature

import app.armature.ArmatureCache
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.weather3.MomentWeather

abstract class CreatureContext() {
    var landscapeView: LandscapeView? = null

    var landscapeController: LandscapeView2? = null

    var loader: MomentWeather? = null

    lateinit var armatureFactoryCollection: ArmatureCache

}
