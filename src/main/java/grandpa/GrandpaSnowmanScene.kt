/*
 * Runs grandpa building a snowman on winter days. doStart handles a snowman that is already
 * visible: flag 2 hides it for a rebuild, and otherwise the build is marked done and the scene
 * finishes. Else it cancels the sprite's script and gets grandpa to node 8 at offset (100, -81),
 * by placing him with flag 1 or by leaving home, stretching if allowed, and running. It then
 * queues a wait for the sprite to load, three part animations, a walk to node 2 and the home
 * command. Each SnowmanPartAnim plays the same part on grandpa and on the sprite at once, and
 * finishing part_3 records the build timestamp.
 */
package grandpa

import app.animation.SpineActor
import app.arena.FinishTask
import app.physics2.Command
import actor.actions.IdleAction
import actor.actions.RouteToNodeAction
import app.geometry.Vec2
import rs.lib.mp.spine.SpineObject
import village.AnimationActions

class GrandpaSnowmanScene : GrandpaBase("grandpa_snowman") {
    /**
     * Set when the snowman is already visible at start, or when part_3 completes.
     */
    private var snowmanBuilt: Boolean = false

    /**
     * Read through the controller on every access, so it always reflects the controller's current
     * sprite.
     */
    private val snowmanSprite: SpineActor
        get() = this.context.snowmanController.snowmanSprite

    private val snowmanSpine: SpineObject
        get() = snowmanSprite.spineObject

    companion object {
    }

    /**
     * doStart queues the whole sequence, so once it drains only finishing remains.
     */
    override fun nextAction() {
        addCommand(FinishTask())
    }

    override fun onDispose() {
        super.onDispose()
        // Clearing the sprite's tracks stops any part animation still attached to it.
        snowmanSprite.clearTracks()
    }

    override fun doFinish() {
        if (this.context.snowmanController.isLoaded) {
            // Only a cancelled run hides the sprite itself. A completed run leaves the built
            // snowman showing and clears just the controller's visible flag.
            if (this.isCancelled) {
                this.context.snowmanController.snowmanSprite.isVisible = false
            }

            this.context.snowmanController.visible = false
        }
    }

    override fun doStart() {
        if (this.snowmanSprite.isVisible) {
            if (hasFlag(2)) {
                this.snowmanSprite.isVisible = false
            } else {
                this.snowmanBuilt = true
                finish()
                return
            }
        }

        val script = this.snowmanSprite.script
        // Any script already driving the sprite is cancelled before new part tracks are attached
        // to it.
        script?.cancel()

        val target = Vec2(100f, -81f)
        if (hasFlag(1)) {
            placeAt(8, target)
            direction = 2
        } else {
            addHomeOutSpawn()
            // Stretching is queued only if the controller allows it and grandpa is not busy.
            if (grandpaController.tryStretchGrandpa() && !grandpa.busyProperty.value) {
                addCommand(StretchAction())
            }

            addCommand(RouteToNodeAction(8, target).also {
                it.setRunning(true)
            })
            addCommand(ActionEvent(2))
        }

        // Queued after the arrival at node 8, so the controller turns visible only when grandpa is
        // in place.
        addCallback {
            this.context.snowmanController.visible = true
        }

        addCommand(WaitAttachmentsAnim())
        addCommand(SnowmanPartAnim("part_1"))
        addCommand(SnowmanPartAnim("part_2"))
        addCommand(SnowmanPartAnim("part_3"))
        addCommand(RouteToNodeAction(2))
        addCommand(IdleAction())
        addCommand(createHomeCommand())
        addCommand(FinishTask())
        // Runs at once during doStart, not as a queued command.
        spineObject.useCulling = false
    }

    override fun isAvailable(): Boolean {
        return !this.environment.isNight() && this.getSeason() == "winter"
    }

    /**
     * name becomes "action(part_1)" and so on. Grandpa plays "snowman/part_N" on track 0 while the
     * sprite plays "part_N", both at the script's time scale.
     */
    inner class SnowmanPartAnim(animId: String) : Command() {
        private val animId: String
        private val name: String
        override fun getName(): String = name

        private fun finishBuild() {
            // Called only for part_3. It turns grandpa to direction 2, marks the build done,
            // clears the controller's visible flag and stores a GMT timestamp under the
            // "snowman_build_timestamp" key.
            this@GrandpaSnowmanScene.direction = 2
            this@GrandpaSnowmanScene.snowmanBuilt = true
            this@GrandpaSnowmanScene.context.snowmanController.visible = false
            this@GrandpaSnowmanScene.landscapeView.landscape.requireInfo().setGmtTimestamp("snowman_build_timestamp")
        }

        init {
            this.animId = animId
            this.name = "action($animId)"
        }

        override fun onStart() {
            val morningColor = this@GrandpaSnowmanScene.light.getColor()
            val morningColorTransform = morningColor.values
            morningColorTransform[0] = 0f
            morningColorTransform[1] = 0f
            morningColorTransform[2] = 0f
            val snowmanTrack = this@GrandpaSnowmanScene.arenaActor.attachTrack(
                0,
                "snowman/" + this.animId
            )
            snowmanTrack.setTimeScale(this.script.timeScale)

            // The sprite is placed relative to node 8. For example, a node at (500, 300) puts the
            // sprite at x 590, z 220.
            val grandpaTransform = this@GrandpaSnowmanScene.navigation.getNode(8).pos
            val snowmanShield = this@GrandpaSnowmanScene.snowmanSprite
            snowmanShield.isVisible = true
            // The sprite copies the actor's scale and direction so both figures face and size
            // alike.
            snowmanShield.scale = this.actor.scale
            snowmanShield.worldX = grandpaTransform.values[0] + 90f
            snowmanShield.worldZ = grandpaTransform.values[1] + -80f
            snowmanShield.direction = this.actor.direction
            val curTrack = this@GrandpaSnowmanScene.snowmanSpine
            curTrack.useCulling = false

            snowmanShield.attachTrack(
                0,
                this.animId
            ).setTimeScale(this.script.timeScale)
        }

        override fun update(f: Float) {
            // In the block passed to waitForTrack for track 0, only the last part completes the
            // build.
            this.waitForTrack(0, f) {
                if (this.animId == "part_3") {
                    this.finishBuild()
                }
            }
        }
    }

    /**
     * Polls every update until the sprite loads. check throws IllegalStateException if the sprite
     * reports loaded while its spine object does not.
     */
    inner class WaitAttachmentsAnim : Command() {
        private val name: String
        override fun getName(): String = name

        override fun update(f: Float) {
            val snowmanShield = this@GrandpaSnowmanScene.snowmanSprite
            if (snowmanShield.isLoaded) {
                check(snowmanShield.spineObject.isLoaded)
                this.finish()
            }
        }

        init {
            this.name = "waitAttachments"
        }
    }
}
