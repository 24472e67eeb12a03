/*
 * Keeps one ArmatureFactory per asset name, built on first request from the current sprite tree
 * and the skeleton data registered under that name. Replacing the sprite tree or calling reset
 * drops every factory, so later requests build fresh ones.
 */
package app.armature

import app.scene.ArmatureDisplayData
import rs.lib.mp.pixi.SpriteTree

class ArmatureCache(private var spriteTree: SpriteTree?) {
    private val armatures = HashMap<String, ArmatureFactory>()
    private val skeletonDataMap = HashMap<String, ArmatureDisplayData>()

    private fun disposeArmatures() {
        armatures.entries.forEach {
            it.value.initialize(false)
        }
        armatures.clear()
    }

    fun registerData(name: String, data: ArmatureDisplayData) {
        skeletonDataMap[name] = data
    }

    fun reset() {
        disposeArmatures()
        skeletonDataMap.entries.forEach {
            it.value.reset()
        }
    }

    /**
     * Throws IllegalStateException if no sprite tree is set or no data was registered for name. A
     * factory is cached only after both are found.
     */
    fun getArmature(name: String): ArmatureFactory {
        armatures[name]?.let { return it }

        val armatureFactory = ArmatureFactory()
        armatureFactory.spriteTree = checkNotNull(spriteTree)
        armatureFactory.assetPath = name
        armatureFactory.skeletonData = checkNotNull(skeletonDataMap[name])

        armatures[name] = armatureFactory

        return armatureFactory
    }

    fun setSpriteTree(spriteTree: SpriteTree?) {
        disposeArmatures()
        this.spriteTree = spriteTree
    }
}
