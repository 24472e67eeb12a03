/*
 * Grazing script for a horse: start activates it if not hidden and overrides walking with a slow
 * "graze/walk" with screen-scaled leg anchors; finish clears the override.
 */
package app.scene2

import app.animation.LegPair
import app.cattle.GrazingCattle
import village.sprite.ActorSettings

class HorseGraze : GrazingCattle("horse_graze") {

    companion object {
    }

    override fun onFinish() {
        animal.setAnimationOverride(null)
    }

    override fun onStart() {
        if (!animal.isHidden) {
            animal.activate()
        }
        val animSettings = animal
        animSettings.setAnimationOverride(ActorSettings().also { settings ->
            settings.label = "graze/walk"
            settings.scale = 0.2f
            settings.leftAnchor = LegPair(186.1f * animal.getScreenScale())
            settings.rightAnchor = LegPair(224f * animal.getScreenScale(), 193f * animal.getScreenScale())
        })
    }
}
