package land

import app.landscape4.BaseScreen
import app.landscape4.LandscapeView2
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage2

/**
 * A landscape part that puts actors of its own on the landscape now and then (the butterflies', the
 * storks', the mice's and the migratory birds' spawners). It draws nothing itself: its [stage] is
 * the container it shares with its parent (the arena's actors' container, where the actors sort by
 * depth), and it runs on the context's renderer. Its hooks follow the part's life: [onCreate] when it
 * is initialized, [createLoadTask] its preload, [onStart] and [launch] once it is attached,
 * [onRemoveFromStage] when it is detached and [doDispose] when it goes.
 */
open class LandscapePart(path: String? = null) : BaseScreen(path) {
    /** Where the part's actors go: the part's container, on the context's renderer. */
    val stage: ActorStage by lazy { ActorStage(this) }

    /** The part's actors' container, as the bugs' spawner names it. */
    val root: DisplayObjectContainer
        get() = getContainer()

    /** The landscape's context, as the bugs' spawner names it (its renderer's frame ticker). */
    val host: app.thunder.LandscapeContext
        get() = context

    /** The landscape, as the migratory birds' part names it. */
    fun getScene(): LandscapeView2 = landscape

    /** The landscape's context. */
    fun getLandscapeContext(): app.thunder.LandscapeContext = context

    /** The landscape's clock and weather as the spawners read them. */
    fun getTimeModel(): TimeModel = TimeModel(context)

    /** The context's renderer (its frame ticker drives the spawners' timers). */
    fun getStageModel(): StageModel = StageModel(context.renderer)

    /** Called once the part is initialized. */
    protected open fun onCreate() {
    }

    /** The part's own preload (the storks' nest), if any; the part shows once it is done. */
    protected open fun createLoadTask(): Task2? = null

    /** Called once the part is attached, before [launch]. */
    protected open fun onStart() {
    }

    /** Called once the part is attached and started: the spawning begins. */
    protected open fun launch() {
    }

    /** Called when the part is detached. */
    protected open fun onRemoveFromStage() {
    }

    override fun onInit() {
        super.onInit()
        onCreate()
    }

    override fun createPreloadTask(): Task2? = createLoadTask()

    override fun onAttach() {
        super.onAttach()
        onStart()
        launch()
    }

    override fun onDetached() {
        super.onDetached()
        onRemoveFromStage()
    }

    /** The renderer as a part sees it. */
    class StageModel(private val renderer: Stage2) {
        fun getRenderer(): Stage2 = renderer
    }

    /**
     * The part's actors' stage: adding and removing a child goes to the part's container, and the
     * renderer is the context's. It holds no children itself.
     */
    class ActorStage(private val part: LandscapePart) : DisplayObjectContainer() {
        val renderer: Stage2
            get() = part.context.renderer

        override fun addChild(child: DisplayObject) = part.getContainer().addChild(child)

        override fun addChildAt(child: DisplayObject, index: Int) = part.getContainer().addChildAt(child, index)

        override fun removeChild(child: DisplayObject) = part.getContainer().removeChild(child)
    }
}
