/*
 * Shows lightning bolt sprites in the sky while the box is visible, driven by events from the
 * landscape thunder model. Becoming visible subscribes four listeners: a bolt start triggers the
 * one-time atlas load, a flash start builds a sprite for the event's task and stores it in
 * boltToLightening under the task id, and a flash end detaches and forgets it. Becoming hidden
 * unsubscribes them all. Sprites are created only after the atlas task has finished without error,
 * so flashes before that show nothing. updateScales resizes every stored bolt to the box height.
 */
package lightening

import app.task.TaskEvent
import rs.core.event.ChangeListener
import rs.core.severe
import rs.core.task.Task2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureSprite
import sky.AuthorItemSource
import sky.Sky
import app.util.CacheBuster

class LighteningBox(sky: Sky) : AuthorItemSource(sky) {
    /**
     * Set only by textureLoadListener after a successful load; isAtlasLoaded reports whether that
     * has happened, and reading it earlier throws.
     */
    private lateinit var atlas: TextureAtlas
    /**
     * Zero-based index of the texture used when a task's priority is -1; it returns to 0 once it
     * reaches 7.
     */
    private var boltIndex = 0
    /**
     * Stays non-null from the first loadTexture call on, even while loading or after a failure, so
     * the listeners use it to tell whether loading has begun.
     */
    private var textureLoader: TextureAtlasLoadTask? = null
    /**
     * Extra scale that updateScales adds, taken from the weight of the most recently started bolt
     * task.
     */
    private var scaleOffset = 0f
    /**
     * Bolts currently shown, keyed by the id of the thunder task that started them.
     */
    private val boltToLightening = HashMap<String, LighteningBolt>()
    private val loadTextureListener = LoadTextureListener()
    private val boltStartListener = BoltStartListener()
    private val boltFinishListener = BoltFinishListener()
    private val boltIdleListener = BoltIdleListener()
    /**
     * On success the atlas is stored; on failure the error is logged and atlas stays
     * uninitialized, so later flash starts return early on the error check.
     */
    private val textureLoadListener = Task2.OnFinishCallback { event ->
        val textureLoader = checkNotNull(textureLoader)
        if (textureLoader.error == null) {
            atlas = textureLoader!!.requireAtlas()
            return@OnFinishCallback
        }
        severe("LighteningBox texture load error...\n" + textureLoader.error)
    }

    /**
     * Builds a bolt for texture number i without touching boltIndex or the map; the atlas must
     * already be loaded.
     */
    fun createLightening(i: Int): LighteningBolt {
        val atlas = this.atlas
        val texture = atlas.getRegion("lightening_" + CacheBuster.formatNumber(i))
        val body = TextureSprite(texture)
        return LighteningBolt(body)
    }

    val isAtlasLoaded: Boolean
        get() = this::atlas.isInitialized

    /**
     * Starts the atlas load at most once and hands back the same task on later calls; skyView must
     * be on a stage, or checkNotNull throws.
     */
    fun loadTexture(): TextureAtlasLoadTask {
        val task = textureLoader
        if (task != null) return task
        val stage = checkNotNull(skyView.stage)
        val renderer = stage.renderer
        val loader = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        textureLoader = loader
        loader.onFinishCallback = textureLoadListener
        loader.start()
        return loader
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        val thunder = getModel().landscape.thunder
        if (isVisible) {
            thunder.boltStartEvent.add(loadTextureListener)
            thunder.flashStartEvent.add(boltStartListener)
            thunder.flashEndEvent.add(boltFinishListener)
            thunder.boltFinishEvent.add(boltIdleListener)

            // Bolts still attached when the box becomes visible again are detached, and their map
            // entries are dropped, since their flash end may have passed while hidden.
            for (id in boltToLightening.keys) {
                val lightening = checkNotNull(boltToLightening[id])
                if (null != lightening.parent) {
                    removeChild(lightening)
                }
            }
            boltToLightening.clear()
        } else {
            // While hidden, flash ends are missed, so the map can keep stale entries that the
            // visible branch clears.
            thunder.boltStartEvent.remove(loadTextureListener)
            thunder.flashStartEvent.remove(boltStartListener)
            thunder.flashEndEvent.remove(boltFinishListener)
            thunder.boltFinishEvent.remove(boltIdleListener)
        }
    }

    override fun updateScales() {
        for (id in boltToLightening.keys) {
            val lightening: LighteningBolt = checkNotNull(boltToLightening[id])
            // Example: with height 200 and a body 420 tall, the scale is 210 / 420 = 0.5 plus
            // scaleOffset, and the bolt is raised by a tenth of its unscaled body height.
            val scale = (height + height * 0.05f) / lightening.body.height + scaleOffset
            lightening.scaleX = scale
            lightening.scaleY = scale
            lightening.y = -lightening.body.height * 0.1f
        }
    }

    private inner class LoadTextureListener : ChangeListener<Any> {
        fun handleBolt(event: TaskEvent?) {
            // Only the first bolt start starts a load; loadTexture would also return the existing
            // task on later calls.
            if (textureLoader == null) {
                loadTexture()
            }
        }

        override fun onEvent(event: Any) {
            handleBolt(event as TaskEvent)
        }
    }

    private inner class BoltStartListener : ChangeListener<Any> {
        fun handleBoltStart(e: TaskEvent) {
            // No sprite is shown until the load has been started, has finished and has succeeded.
            val textureLoader = textureLoader ?: return

            if (textureLoader!!.isRunning) {
                return
            }

            val error = textureLoader.error
            if (error != null) {
                return
            }

            val task = e.task
            // A priority other than -1 picks the texture directly; texture names count from 1, so
            // index i uses the name built from i + 1.
            var i = task.priority
            if (i == -1) {
                i = boltIndex
            }

            val atlas = atlas
            val texture = atlas.getRegion("lightening_" + CacheBuster.formatNumber(i + 1))
            val body = TextureSprite(texture)
            // boltIndex advances even when the task's priority chose the texture.
            boltIndex++

            // cycle through the available bolt textures
            if (boltIndex == 7) {
                boltIndex = 0
            }

            val lightening = LighteningBolt(body)

            // A bolt already stored under task.id is detached and replaced by the new one.
            val oldLightening = boltToLightening[task.id]
            if (oldLightening != null) {
                severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
                if (oldLightening.parent != null) {
                    removeChild(oldLightening)
                }
            }
            boltToLightening[task.id] = lightening

            addChild(lightening)
            // With width 800 and body width 100, task.scale 0 gives x = 400 - 50 = 350, centering
            // the unscaled body; -1 and 1 center it on the left and right edges.
            lightening.x = width * (task.scale + 1) / 2 - body.width / 2
            // scaleOffset is one shared value, so the latest bolt's weight applies to every stored
            // bolt in updateScales.
            scaleOffset = task.weight
            refresh()
        }

        override fun onEvent(event: Any) {
            handleBoltStart(event as TaskEvent)
        }
    }

    private inner class BoltFinishListener : ChangeListener<Any> {
        fun handleBoltFinish(e: TaskEvent) {
            if (textureLoader == null) {
                return
            }
            val task = e.task
            // Flash ends for ids no longer in the map, such as ones cleared when the box became
            // visible again, are ignored.
            val lightening = boltToLightening[task.id] ?: return
            if (lightening.parent != null) {
                removeChild(lightening)
            } else {
                severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + task.id)
            }
            boltToLightening.remove(task.id)
        }

        override fun onEvent(event: Any) {
            handleBoltFinish(event as TaskEvent)
        }
    }

    private inner class BoltIdleListener() : ChangeListener<Any> {
        fun handleBoltIdle(e: TaskEvent?) {
            if (textureLoader == null) {
                return
            }

            // TODO("do we need to remove something in idle state?")
        }

        override fun onEvent(event: Any) {
            handleBoltIdle(event as TaskEvent)
        }

    }

    companion object {
    }
}
