/*
 * Loads and disposes the shared sky and landscape textures: an atlas, two sprite trees and six
 * bitmap textures, all as children of one LoadTask. The group task and every child are created on
 * the first read of loadTask, which also fills the lateinit task fields. Those fields, and
 * getAtlas, may only be used after that first read. dispose releases everything only if the group
 * load succeeded.
 */
package app.dpi

import rs.core.task.LoadTask
import rs.lib.mp.pixi.BitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoadTask

class SkyTextureRepo(private val renderer: Stage2) {
    /**
     * Filled by createRepoTask; reading any of these fields before loadTask is first read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var skyAtlasTask:TextureAtlasLoadTask
    lateinit var overcastTextureTask:TextureLoadTask
    lateinit var starTextureTask:TextureLoadTask
    lateinit var waveTextureTask:TextureLoadTask
    lateinit var rainTextureTask:TextureLoadTask
    lateinit var snowTextureTask:TextureLoadTask
    lateinit var landscapeShareTask:SpriteTreeLoadTask
    lateinit var rainbowTextureTask:TextureLoadTask
    lateinit var aircraftsTask:SpriteTreeLoadTask
    /** The aircraft symbols (AirplaneMc), as the airplane spawner names them. */
    val assets: SpriteTreeLoadTask
        get() = aircraftsTask

    private val repoTask = lazy { createRepoTask() }

    /** The sky's texture atlas, once loaded. */
    fun getAtlas(): rs.lib.mp.pixi.TextureAtlas = skyAtlasTask.requireAtlas()

    val loadTask:LoadTask
        get() = repoTask.value

    fun dispose(){
        // Reading loadTask here creates the repo task if it was never made; a group that did not
        // succeed is left undisposed.
        if(loadTask.isSuccess()) {
            skyAtlasTask.dispose()
            // Each bitmap texture is freed before the task that loaded it is disposed.
            overcastTextureTask.requireTexture().disposeTexture()
            overcastTextureTask.dispose()
            starTextureTask.requireTexture().disposeTexture()
            starTextureTask.dispose()
            waveTextureTask.requireTexture().disposeTexture()
            waveTextureTask.dispose()
            rainTextureTask.requireTexture().disposeTexture()
            rainTextureTask.dispose()
            snowTextureTask.requireTexture().disposeTexture()
            snowTextureTask.dispose()

            // The sprite-tree tasks, like the atlas task, are disposed without a separate texture
            // release here.
            landscapeShareTask.dispose()
            aircraftsTask.dispose()

            rainbowTextureTask.requireTexture().disposeTexture()
            rainbowTextureTask.dispose()
            // The group task is disposed last, after all of its children.
            loadTask.dispose()
        }
    }

    private fun createRepoTask():LoadTask {
        val repoTask = LoadTask()
        repoTask.setName("YCoreTextureRepo")
        // Each child task is stored in its field right after it is added, so the fields match the
        // group's children.
        val atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
        repoTask.add(atlasTask)
        skyAtlasTask = atlasTask

        val shareTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
        repoTask.add(shareTask)
        landscapeShareTask = shareTask

        val aircraftsLoadTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts", 4)
        repoTask.add(aircraftsLoadTask)
        aircraftsTask = aircraftsLoadTask

        // One variable is reused for every bitmap task, and each value is stored in its field
        // before the next reassignment.
        var task = BitmapTextureLoadTaskFactory.createFromPath(renderer, "landscape/sky/oc1.png")
        task.setTextureQuality(34)
        repoTask.add(task)
        overcastTextureTask = task

        task = BitmapTextureLoadTaskFactory.createFromPath(renderer, "landscape/sky/star.png")
        task.setTextureQuality(2)
        repoTask.add(task)
        starTextureTask = task

        task = BitmapTextureLoadTaskFactory.createFromPath(renderer, "landscape/share/wave.png")
        task.setTextureQuality(4)
        repoTask.add(task)
        waveTextureTask = task

        task  = BitmapTextureLoadTaskFactory.createFromPath(renderer, "landscape/sky/rain.png")
        task.setTextureQuality(2)
        repoTask.add(task)
        rainTextureTask = task

        task  = BitmapTextureLoadTaskFactory.createFromPath(renderer, "landscape/sky/snow.png")
        task.setTextureQuality(2)
        repoTask.add(task)
        snowTextureTask = task

        task = BitmapTextureLoadTaskFactory.createFromPath(renderer, "landscape/sky/rainbow_gradient.png")
        task.setTextureQuality(4)
        repoTask.add(task)
        rainbowTextureTask = task
        return repoTask
    }



}
