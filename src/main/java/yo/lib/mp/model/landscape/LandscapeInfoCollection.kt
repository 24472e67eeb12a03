package yo.lib.mp.model.landscape

import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher

/**
 * The landscape infos of the main thread, by id. The deltas of the infos gather here and go out
 * together through [onChange] as a [LandscapeInfoCollectionDelta] when [apply] is called.
 */
object LandscapeInfoCollection {
    private val map = LinkedHashMap<String, LandscapeInfo>()
    private var delta: LandscapeInfoCollectionDelta? = null

    @JvmField
    val onChange = EventDispatcher<Event>()

    /** Fires once the repository has read the stored infos. */
    @JvmField
    val onInitComplete = EventDispatcher<Event>()

    var isInitComplete = false
        private set

    private val onInfoChange = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val d = value.delta as LandscapeInfoDelta
            val result = delta ?: LandscapeInfoCollectionDelta().also { delta = it }
            result.map.getOrPut(d.info.id) { ArrayList() }.add(d)
        }
    }

    @JvmStatic
    fun put(info: LandscapeInfo) {
        val old = map[info.id]
        if (old === info) return
        old?.onChange?.removeListener(onInfoChange)
        map[info.id] = info
        info.onChange.addListener(onInfoChange)
        // Listeners see a newly put info on the next apply(); its delta marks no field changed, so
        // only later changes are stored.
        val d = LandscapeInfoDelta(info)
        val result = delta ?: LandscapeInfoCollectionDelta().also { delta = it }
        result.map.getOrPut(info.id) { ArrayList() }.add(d)
    }

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? = map[id]

    @JvmStatic
    fun get(id: String): LandscapeInfo = map[id] ?: throw IllegalStateException("LandscapeInfo not found, id=$id")

    @JvmStatic
    fun has(id: String?): Boolean = map.containsKey(id)

    /**
     * Validates each info, then dispatches the gathered deltas at once.
     */
    @JvmStatic
    fun apply() {
        for (info in map.values.toList()) info.apply()
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent(Event.defaultType(), d))
    }

    @JvmStatic
    fun initComplete() {
        isInitComplete = true
        onInitComplete.dispatch(Event(Event.defaultType()))
    }
}

/**
 * The deltas of the collection's infos since the last dispatch, by landscape id.
 */
class LandscapeInfoCollectionDelta {
    @JvmField
    val map = LinkedHashMap<String, MutableList<LandscapeInfoDelta>>()
}
