/*
 * Keeps the textures registered for one Stage2 and can drop and reload all of them at once.
 * registerTexture and unregisterTexture check they run on the renderer's thread. A bound texture's
 * GL release is put off until before the next frame. invalidateTextures clears every handle,
 * notifies each texture, and gathers a load task for each texture that has a loadRequest into one
 * reloadTask, which it then announces and starts. load creates and starts a bitmap texture load
 * task by path.
 */
package rs.lib.mp.pixi

import report.ErrorReporter
import rs.core.event.EventDispatcher
import rs.core.log
import rs.core.MpLogger
import app.bitmap2.BitmapLoadTask
import rs.core.task.LoadTask

open class MpTextureManager(val renderer: Stage2) {
    var version: Int = 0
    var reloadTask: LoadTask? = null
        private set

    @JvmField
    val invalidatedEvent = EventDispatcher<Any?>()

    val textures = ArrayList<Texture>()

    fun containsTexture(texture: Texture): Boolean {
        return textures.contains(texture)
    }

    open fun clear() {
        textures.clear()
        reloadTask = null
    }

    fun invalidateTextures() {
        if (MpLogger.rd) {
            log("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + this.textures.size + ", name=" + renderer.name)
        }
        this.version = 0
        val task: LoadTask = LoadTask()
        task.setName("TextureManager.ReloadTask")
        this.reloadTask = task
        val count = this.textures.size
        for (i in 0 until count) {
            val texture = this.textures[i]
            // A handle of -1 means the texture has no GL object, which is the same value
            // releaseTexture checks before releasing.
            texture.setHandle(-1)
            texture.onReload.dispatch()
            val source = texture.loadRequest
            // A texture without a loadRequest gets its handle cleared, but nothing is queued to
            // reload it.
            if (source != null) {
                val loadTask = source.create()
                val threadController = loadTask.threadController
                threadController.checkThread()
                task.add(loadTask, true)
            }
        }
        // Listeners are told before the reload starts, so they see reloadTask already set to the
        // new task; one that takes it in (the wait screen's watcher) may start it at once.
        this.invalidatedEvent.dispatch(null)
        if (!task.isStarted) task.start()
    }

    /**
     * Works like the next overload, using the manager's own renderer.
     */
    fun load(path: String, priority: Int, retryCount: Int = 0): MpBitmapTextureLoadTask {
        return this.load(renderer, path, priority, retryCount)
    }

    open fun reset() {
    }

    fun load(renderer: Stage2, path: String, priority: Int, retryCount: Int = 0): MpBitmapTextureLoadTask {
        val task = BitmapTextureLoadTaskFactory.createFromPath(renderer, path)
        task.setPriority(priority)
        task.setRetryCount(retryCount)
        // The caller gets a task that has already started, with priority and retry count set
        // before the start.
        task.start()
        return task
    }

    fun registerTexture(texture: Texture) {
        // A disposed renderer is reported rather than thrown, and the texture is not added. A
        // second registration of the same texture throws instead.
        if (this.renderer.disposed) {
            ErrorReporter.report(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        this.renderer.threadController.checkThread()
        if (MpLogger.rd) {
            log("registerTexture(), name=" + texture.name + ", renderer.name=" + this.renderer.name)
        }
        if (textures.contains(texture)) {
            throw RuntimeException("Texture is already registered")
        }
        this.textures.add(texture)
    }

    fun unregisterTexture(texture: Texture) {
        renderer.threadController.checkThread()
        if (texture.isBound) {
            // The texture leaves the list at once, so containsTexture turns false before the
            // deferred release runs.
            renderer.postBeforeFrame({ this.releaseTexture(texture) })
        } else {
            if (MpLogger.rd) {
                log("Unregister texture, texture was not bind, name=" + texture.name + ", skipped, name=" + this.renderer.name)
            }

        }
        this.textures.remove(texture)
    }

    private fun releaseTexture(texture: Texture) {
        val id = texture.getHandle()
        if (id == -1) {
            return
        }
        texture.release()
    }
}
