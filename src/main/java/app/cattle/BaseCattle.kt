/*
 * Base for cattle scripts, exposing the acting actor cast to Cattle.
 */
package app.cattle

import animal.AnimalWalkScript

abstract class BaseCattle(name: String) : AnimalWalkScript(name) {
    protected val cattle: Cattle
        get() = arenaActor as Cattle
}
