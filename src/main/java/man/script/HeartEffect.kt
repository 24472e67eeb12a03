/*
 * Animates hearts that float up from a man's container. activate starts at once when the body
 * already has an armature; otherwise it waits for a body event through callback. start shows one
 * heart and arms the spawn timer. Each update moves, grows and fades every heart, drops any whose
 * alpha falls below zero, and spawns another heart when the timer runs out. dispose detaches the
 * callback and removes all hearts.
 */
package man.script

import app.dpi.LandscapeStage
import app.random.RandomUtil
import rs.core.event.SignalListener as Callback2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureSprite as Sprite

class HeartEffect (private val man: Man) {
    private var active: Boolean = false
    private val hearts = ArrayList<DisplayObject>()
    /**
     * -1 marks the timer as stopped: update skips spawning while it holds this value, and dispose
     * sets it back.
     */
    private var spawnTimer = -1f
    private var spawnY: Float = 0f
    private var speed: Float = 1f
    private var growth: Float = 1f
    private val callback: Callback2

    init {
        // Upward distance per unit of dt, scaled with the landscape; at scale 2 a heart rises 0.03
        // per unit.
        speed = man.landscapeVectorScale * 0.01f * 1.5f
        growth = 0.00005f
        callback = Callback2 { start() }
    }

    fun dispose() {
        man.bodyInstance.events.remove(callback)
        active = false
        spawnTimer = -1f
        for (heart in hearts) {
            man.getContainer().removeChild(heart)
        }
        hearts.clear()

    }

    private fun start() {
        val scale = man.landscapeVectorScale
        spawnY = scale * -30f
        active = true
        resetSpawnTimer()
        spawnHeart()
    }

    private fun resetSpawnTimer() {
        spawnTimer = 1500f
    }

    private fun spawnHeart() {
        val scale = man.landscapeVectorScale
        val tree = checkNotNull(LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree)
        val heart = tree.createDisplayObject("Heart") as Sprite
        heart.pivotX = heart.width / 2f
        heart.scaleX = scale * 0.8f
        heart.scaleY = scale * 0.8f
        man.getContainer().addChild(heart)
        hearts.add(heart)
        heart.alpha = RandomUtil.lerp(0.5f, 1f)
        heart.x = RandomUtil.lerp(-4f, 4f) * scale
        heart.y = spawnY - 4 * scale
    }

    fun activate() {
        val ac = man.bodyInstance
        if (ac.currentArmature != null) {
            start()
        } else {
            ac.events.add(callback)
        }
    }

    fun update(dt: Long) {
        if (!active) return
        val scale = man.landscapeVectorScale
        var i = 0
        var l = hearts.size

        while (i < l) {
            val heart = hearts[i]
            heart.y -= speed * dt
            heart.scaleX += growth * dt
            heart.scaleY = heart.scaleX
            var alpha: Float
            val limit = spawnY - 40 * scale
            // Fading starts 40*scale above spawnY and runs over 20*scale. At scale 1, spawnY is
            // -30 and limit is -70, so y -80 gives (20-10)/20 = 0.5. Below y -90 alpha turns
            // negative and the heart is removed.
            alpha = if (heart.y < limit) {
                val d = 20 * scale
                (d - (limit - heart.y)) / d
            } else {
                1f
            }
            if (alpha < 0f) {
                hearts.removeAt(i)
                // Steps back the index and the length so the loop visits the element that moved
                // into slot i.
                i--
                l--
                man.getContainer().removeChild(heart)
                alpha = 0f
            }
            heart.alpha = alpha
            i++
        }

        if (spawnTimer == -1f) return
        spawnTimer -= dt
        if (spawnTimer < 0) {
            spawnHeart()
            spawnTimer = -1f
            resetSpawnTimer()
        }
    }
}
