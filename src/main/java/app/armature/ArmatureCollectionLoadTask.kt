/*
 * Queues one loader per armature binary and runs them as child tasks of this task. When the whole
 * task succeeds, it converts each loaded armature into data held in an ArmatureCache.
 * loadArmatures must run before doInit, because doInit is where the queued loaders are added as
 * children. doFinish reads each loader's result, applies the extra scale stored on it, registers
 * the data under the loader's name and then removes the loader. A sprite tree loader is added only
 * when a stage is present, and the tree it yields is handed to the cache.
 */
package app.armature

import app.armature.convert.ArmatureConverter
import fb.FbArmature2
import fb.FbLoader
import app.config.UrlRequest
import alroRel.nativewrap.ArmatureBase
import app.util.Clock
import rs.core.task.LoadTask
import rs.core.task.TaskResult
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.Stage2

class ArmatureCollectionLoadTask(
    baseUrl: String
) : LoadTask() {
    companion object {
        const val TAG: String = "ArmatureFactoryCollectionLoadTask"
    }

    private val stage: Stage2? = null
    private val baseFolder: String
    private val relativePath: String? = null
    private var rootContainer: SpriteTreeDiskLoadTask? = null
    private var startTime: Long = 0
    private val loadedArmatures = ArrayList<FbArmature2>()
    lateinit var result: ArmatureCache

    init {
        baseFolder = baseUrl + "/"
        this.name = "$TAG(), baseUrl=$baseUrl"
    }

    fun loadArmatures(skeletonUrls: Array<String>, extraScale: Float) {
        val n = skeletonUrls.size
        for (i in 0 until n) {
            var folder = baseFolder
            var armatureName = skeletonUrls[i]
            val separatorIndex = armatureName.lastIndexOf("/")
            if (separatorIndex != -1) {
                folder = armatureName.substring(0, separatorIndex + 1)
                armatureName = armatureName.substring(separatorIndex + 1)
            }
            if (!folder.startsWith("assets://")) {
                folder = "assets://" + folder
            }
            val t = FbLoader.load(UrlRequest("${folder}${armatureName}.bin"), "FbArmature")
            t.setName(armatureName)
            t.setFloat("extra_scale", extraScale)
            loadedArmatures.add(t)
        }
    }

    override fun doStart() {
        super.doStart()
        this.startTime = Clock.now()
    }

    /**
     * Adding children here, not in the constructor, means loaders queued after construction but
     * before init are still run.
     */
    override fun doInit() {
        val treeTask = stage
            ?.let {
                val treePath = baseFolder.plus(relativePath)
                SpriteTreeDiskLoadTask(it, treePath, 4)
            }

        treeTask
            ?.also { add(it) }
            ?.also { rootContainer = it }

        for (t in loadedArmatures) {
            add(t)
        }
    }

    /**
     * On failure nothing is set, so reading the lateinit result throws
     * UninitializedPropertyAccessException.
     */
    override fun doFinish(e: TaskResult) {
        if (!isSuccess()) return
        // A tree loader that ran must have produced a tree or checkNotNull throws; with no tree
        // loader the cache gets null.
        val tree = rootContainer?.let { checkNotNull(it.spriteTree) }
        val result = ArmatureCache(tree)
        for (t in loadedArmatures) {
            val name = checkNotNull(t.name)
            // Each loader's display object is assumed to be an ArmatureBase; any other type fails
            // the cast.
            val result1 = ArmatureConverter.convertArmature(t.displayObject() as ArmatureBase)
            result1.scale = t.getProps().getFloat("extra_scale")
            result.registerData(name, result1)
            remove(t)
        }
        this.result = result
    }
}
