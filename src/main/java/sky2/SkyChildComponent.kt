package sky2

import app.track.UiBox
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.landscape.sky.model.SkyModel

/**
 * A part of the sky ([sky]): a box that draws from the sky's model and context. While on stage it
 * hears the model's changes ([onSkyEvent], a DeltaEvent of a SkyModelDelta); it plays while the
 * landscape plays ([doPlay]), hears when it comes onto or leaves the stage ([doStageChange]) and
 * lays its children out on validation after a size change or [invalidateLayout] ([layoutChildren]).
 */
open class SkyChildComponent(val sky: SkyComponent) : UiBox() {
    private var playing: Boolean? = null

    private val skyListener = ChangeListener<DeltaEvent> { onSkyEvent(it) }

    @get:JvmName("skyModelValue")
    val skyModel: SkyModel
        get() = sky.skyModel

    fun getSkyModel(): SkyModel = sky.skyModel

    @get:JvmName("skyContextValue")
    val skyContext: SkyContext
        get() = sky.skyContext

    fun getSkyContext(): SkyContext = sky.skyContext

    protected open fun onSkyEvent(e: DeltaEvent) {
    }

    protected open fun doPlay(value: Boolean) {
    }

    protected open fun doStageChange(value: Boolean) {
    }

    protected open fun layoutChildren() {
    }

    fun invalidateLayout() {
        scheduleValidation()
    }

    override fun onValidate() {
        layoutChildren()
    }

    /** Plays or stops the part and its parts; the first call always applies. */
    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        setPlay(value)
        doPlay(value)
        for (child in children) (child as? SkyChildComponent)?.setPlaying(value)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.eventDispatcher.add(skyListener)
        doStageChange(true)
    }

    override fun doStageRemoved() {
        skyModel.eventDispatcher.remove(skyListener)
        super.doStageRemoved()
        doStageChange(false)
    }
}
