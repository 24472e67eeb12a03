/*
 * Loads the town's actor assets as a composite task with two children: a sprite tree read from
 * actorsUrl, and an armature collection for people, a cat and a dog, each sized by scale. doInit
 * queues both children. doFinish, only on success, gives the loaded sprite tree to the armature
 * cache. The accessors rely on lateinit fields set in doInit, so they throw before it runs, and
 * spriteTree also throws while no tree is loaded.
 */
package galvira

import app.armature.ArmatureCache
import app.armature.ArmatureCollectionLoadTask
import app.thunder.LandscapeContext
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

class TownActorsLoadTask(private val context: LandscapeContext, private val actorsUrl: String, private val scale:Float) : LoadTask() {
    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureCollectionLoadTask
    fun getArmatureFactories(): ArmatureCache = this.armatureFactoryCollectionLoadTask.result

    val spriteTree:SpriteTree
        get() = this.spriteTreeLoadTask.spriteTree ?: throw IllegalStateException("Required value was null.")

    @JvmName("spriteTreeValue")
    fun getSpriteTree(): SpriteTree = spriteTree

    override fun doFinish(event: TaskResult) {
        super.doFinish(event)
        // A failed load skips linking the tree to the armatures.
        if (!isSuccess()) return

        val spriteTree = this.spriteTreeLoadTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        this.getArmatureFactories().setSpriteTree(spriteTree)
    }

    override fun doInit() {
        val spriteTreeTask = SpriteTreeDiskLoadTask(context.renderer, this.actorsUrl, 2)
        this.add(spriteTreeTask)
        this.spriteTreeLoadTask = spriteTreeTask
        val manDir = "assets://landscape/share/town" + "/man"
        val armatureTask = ArmatureCollectionLoadTask(manDir).apply {
            // People load by bare name relative to manDir at 0.35 × scale; the animals use full
            // paths, with the cat at 0.5 × scale and the dog at 0.35 × scale.
            loadArmatures(arrayOf("gentleman", "woman", "boy", "girl"), 0.35f * this@TownActorsLoadTask.scale)
            val animalsDir = "assets://landscape/share/town" + "/animals"
            loadArmatures(arrayOf("$animalsDir/cat"), 0.5f * this@TownActorsLoadTask.scale)
            loadArmatures(arrayOf("$animalsDir/dog"), 0.35f * this@TownActorsLoadTask.scale)
        }
        this.add(armatureTask)
        // The armature task is detached once it has finished loading
        armatureTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                // Detaches the armature child from this task once its loading ends.
                this@TownActorsLoadTask.removeChild(this@TownActorsLoadTask.armatureFactoryCollectionLoadTask)
            }
        }
        this.armatureFactoryCollectionLoadTask = armatureTask
    }
}
