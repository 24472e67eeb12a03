package seasons

import app.landscape4.BaseScreen
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.ContextDelta
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage

/**
 * A part whose content is a season's (SpriteTreeSeasonBook's base). [seasonId] is the season it
 * shows: the one it was given, else the landscape's season now; [currentSeasonId] is the season
 * whose content ([contentDob]) is in. Its hooks follow the part's life: [doCreatePreloadTask] is its
 * preload, [doListen] runs once it is initialized, [doStop] when it is disposed, [refreshSeason]
 * when the landscape's season changes.
 */
abstract class RadarRequestApi(private val givenSeasonId: String?) : BaseScreen() {
    var currentSeasonId: String? = null

    var contentDob: DisplayObject? = null
        private set

    val seasonId: String
        get() = givenSeasonId ?: context.season.id

    val isAttached: Boolean
        get() = attached

    val isDisposed: Boolean
        get() = disposed

    protected val scale: Float
        get() = getScaleFactor()

    fun getLandscapeView(): LandscapeView2 = landscape

    fun getHostView(): LandscapeView = landscapeView

    fun getLandscapeStage(): Stage = requireStage()

    /** The folder the season files are in, when not the landscape's own. */
    open fun getRelativeDir(): String? = null

    protected fun replaceContentDob(dob: DisplayObject) {
        contentDob = dob
    }

    protected abstract fun doCreatePreloadTask(): Task2

    override fun createPreloadTask(): Task2? = doCreatePreloadTask()

    protected open fun doListen() {
    }

    protected open fun doStop() {
    }

    protected open fun refreshSeason() {
    }

    open fun hasDisplayObject(): Boolean = contentDob != null

    open fun getChildByName(name: String?): DisplayObject? = null

    override fun onInit() {
        super.onInit()
        doListen()
    }

    override fun onDelta(delta: ContextDelta) {
        super.onDelta(delta)
        if (delta.all || delta.seasonChanged) refreshSeason()
    }

    override fun onDispose() {
        doStop()
        super.onDispose()
    }
}

/**
 * The landscape's stand-in while its season loads (SpriteTreeSeasonBook's stub): a plain ground
 * coloured sheet the part lays under the view's horizon.
 */
class ItemSource(view: LandscapeView) : rs.lib.mp.pixi.ColorRectangle() {
    init {
        name = "landscapeStub"
        color = STUB_COLOR
        width = view.getWidth().toFloat()
    }

    @JvmName("assignY")
    fun setY(value: Float) {
        y = value
    }

    @JvmName("assignWidth")
    fun setWidth(value: Int) {
        width = value.toFloat()
    }

    @JvmName("assignHeight")
    fun setHeight(value: Float) {
        height = value
    }

    companion object {
        /** README "Where the code shows no rule": the stub's colour, a muted ground green. */
        private const val STUB_COLOR = 0x6b7a4f
    }
}

/** Where the view's horizon line is, in its units (the season stub's top). */
internal fun LandscapeView.getHorizonY(): Float = horizonHeight.toFloat()
