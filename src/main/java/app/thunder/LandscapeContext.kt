package app.thunder

import metrics.LandscapeMetrics
import app.actor.FontStyle
import app.color.ColorUtil
import app.color.ColorVectors
import app.color.ColorWithAlpha
import app.landscape4.LandscapeBuilderRegistry
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.moment.MomentModelDelta
import app.season.SeasonMap
import app.seasonal2.BuildFlags
import app.sound.SoundFactory
import app.sound.SoundManager
import app.sound.SoundPool2
import app.time.ForecastState
import app.weather3.MomentWeather
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.thread.Validator
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.UiAtlasLoadTask
import rs.lib.mp.spine.RsSpineManager
import time.TimeUtils
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * The state a landscape is drawn from: the renderer and stage it is drawn on, its moment (the
 * local time it shows), its weather and wind, the speed of its time, the light and the air that
 * colour its parts, its culture, play state, and the sound manager its parts play through. A change is
 * noted in the pending [ContextDelta] ([requestDelta]); the collected delta reaches the
 * [onChange] listeners in one DeltaEvent on the context's thread, or at once through [apply].
 */
class LandscapeContext(val renderer: Stage2, val moment: ForecastState, val soundManager: SoundManager, val weather: MomentWeather = MomentWeather()) {
    /** A landscape drawn from a moment model shows its moment and its weather. */
    constructor(renderer: Stage2, model: ModelChangeSet, soundManager: SoundManager) : this(renderer, model.moment, soundManager, model.weather) {
        this.model = model
        location = model.location
        model.onChange.add(modelListener)
        model.momentWeather.changeEvent.add(dayListener)
        updateSeason()
        updateLight()
    }

    /** The model's day moved on: its season may be another. */
    private val dayListener = ChangeListener<Any?> { updateSeason() }

    /** The day of the model's moment: its season, sun and moon times (SweeperPart, VisibilityPart). */
    val momentWeather: app.moment.MomentWeather
        get() = model.momentWeather

    /** The model's changes reach the listeners in the context's delta. */
    private val modelListener = ChangeListener<DeltaEvent> { requestDelta().moment = it.delta as MomentModelDelta; updateLight() }

    /**
     * Dark (lamps and lit windows on) while the model's sun is under the horizon of its rise and set (LandscapeEffects' -0.8333);
     * the night's light is [NIGHT_LIGHT], so that what shines by itself stands out (README).
     */
    private fun updateLight() {
        val dark = model.astro.state.sun.elevation < -0.8333f
        setLight(if (dark) NIGHT_LIGHT else 0xffffff, dark)
    }

    /** The location whose season is shown: the moment model's; none for a bare moment. */
    private var location: LocationSelector? = null

    /** A season: [id] is one of SeasonMap's ids ("winter", "spring", "summer", "autumn", "naked"). */
    class Season(val id: String)

    /**
     * The season shown: the model's debug season while set, else the one that the model's
     * MomentWeather gives for the moment's day (the location's own season, its season map, then the
     * snow and the day's temperatures); while it can't answer (no server, no date), the location's
     * own season, else its season map's at the moment's local date; summer while no location info is known.
     */
    var season = Season(SeasonMap.SUMMER)
        private set

    private fun updateSeason() {
        if (winterEffects.isStarted) return
        val info = location?.currentInfo ?: return
        val map = if (info.hasServer()) info.getServer().seasonMap else null
        val days = model.momentWeather.also { it.initialize() }
        val id = model.seasonController.getDebugSeasonId()
            ?: (if (map != null && !TimeUtils.isUnset(days.date)) days.getSeasonId() else info.getSeasonId())
            ?: map?.items?.takeIf { it.isNotEmpty() }?.get(map.getSeasonIndex(moment.getLocalTime()))?.seasonId
            ?: SeasonMap.SUMMER
        if (id == season.id) return
        season = Season(id)
        requestDelta().seasonChanged = true
    }

    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()

    /** The context's changes, as the balloons listen to them ([onChange]). */
    val events: EventDispatcher<DeltaEvent>
        get() = onChange

    private var delta: ContextDelta? = null
    private val validator = Validator(::validate, "LandscapeContext.validate()")
    private var playing = false
    private var lastWindSpeed = Float.NaN
    private var timeSpeed = 1f
    private var airColor = 0xffffff
    private var visibility = Float.NaN

    val light = Light().also { it.brightness.onChange = Runnable { requestDelta().light = true } }

    /** A shot's tint over the light's colour (the village's winter shot: a cool one); white, none, by default. */
    val tint = Tint()

    inner class Tint {
        private var color = 0xffffff

        fun getColor(): Int = color

        fun setColor(value: Int) {
            if (color == value) return
            color = value
            requestDelta().light = true
        }
    }

    /** The village's winter shot's effects: while started, the landscape shows winter whatever its date. */
    val winterEffects = WinterEffects()

    inner class WinterEffects {
        var isStarted = false
            private set

        fun start() {
            isStarted = true
            if (season.id == SeasonMap.WINTER) return
            season = Season(SeasonMap.WINTER)
            requestDelta().seasonChanged = true
        }

        fun stop() {
            isStarted = false
            if (location?.currentInfo == null && season.id != SeasonMap.SUMMER) {
                season = Season(SeasonMap.SUMMER)
                requestDelta().seasonChanged = true
            } else updateSeason()
        }
    }

    /** Undoes a shot's settings: no winter effects, full brightness, no tint. */
    fun applyDefaults() {
        winterEffects.stop()
        light.brightness.setValue(1.0)
        tint.setColor(0xffffff)
    }

    /** The light's colour, dimmed by its brightness and tinted by [tint] (both leave it as it is by default). */
    private fun shadedLightColor(): Int {
        val brightness = light.brightness.getValue()
        var result = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val c = (light.color shr shift and 0xff) * (tint.getColor() shr shift and 0xff) / 255 * brightness
            result = result or (c.toInt().coerceIn(0, 255) shl shift)
        }
        return result
    }

    private var _soundPool: SoundPool2? = null

    /** The pool that the landscape's actors play their sounds through, made on first use. */
    val soundPool: SoundPool2?
        get() {
            if (_soundPool == null && !isDisposed) _soundPool = SoundFactory.createPool(soundManager)
            return _soundPool
        }

    private var _spineManager: RsSpineManager? = null

    /** The spine manager that the landscape's actors load their skeletons with, made on first use. */
    val spineManager: RsSpineManager
        get() = _spineManager ?: RsSpineManager(renderer).also { _spineManager = it }

    private var _buildFlags: BuildFlags? = null

    /** The seasonal decorations' flags (garlands, snowman) that the light bulbs follow, made on first use. */
    val buildFlags: BuildFlags
        get() = _buildFlags ?: BuildFlags(this).also { _buildFlags = it }

    val cultureController = CultureController()

    val stage: Stage
        get() = renderer.stage

    /** The moment, under the name that the schedules and spawners use. */
    val time: ForecastState
        get() = moment

    private var dayStart = moment.dayStart

    /**
     * A moment change is a time change, and a day change when it moves to another day.
     */
    private val momentListener = ChangeListener<ForecastState> {
        val delta = requestDelta()
        delta.timeChanged = true
        val day = moment.dayStart
        if (day != dayStart) {
            dayStart = day
            delta.day = true
        }
        updateSeason()
    }

    val culture: Culture
        get() = cultureController.culture

    /**
     * A weather change, and a wind change when the wind speed moved.
     */
    private val weatherListener = ChangeListener<Any?> {
        val delta = requestDelta()
        delta.weather = true
        val speed = windSpeed()
        if (speed != lastWindSpeed && !(speed.isNaN() && lastWindSpeed.isNaN())) {
            lastWindSpeed = speed
            delta.windChanged = true
        }
    }

    var isDisposed = false
        private set

    /** The window's names for its context (WindowLandscape: "Window", "clip", the host's stage); read by nothing. */
    var name = ""
    var viewMode = ""
    var display: Any? = null

    /** The egg hunt of the window's landscapes (the preload sets it from the saved state). */
    lateinit var eggHuntModel: EggHuntModel

    /** Whether seasonal decorations (garlands, the snowman) may show here; no file gives the rule, so they may not. */
    fun isDecorationAllowed(): Boolean = false

    /** Whether the landscape's special feature [id] is on (2: the hearts); nothing sets one, so none is. */
    fun hasFeature(id: Int): Boolean = false

    /** The window's UI atlas load and whether its landscape loaded (PreloadTask); read by nothing. */
    var uiAtlasTask: UiAtlasLoadTask? = null
    var landscapeLoaded = false

    fun setUiAtlas(task: UiAtlasLoadTask) {
        uiAtlasTask = task
    }

    /** The host's display mode; 4 draws the landscape centred over the whole stage (LandscapeView, SkyLandscape). */
    var mode = 0

    /** The landscape shows as a preview (grandpa keeps his day's stretch for the real one); nothing sets it. */
    var isPreview = false

    /** Parallax on: the view keeps its offset margins for the parallax shift (set by NestLandscapeController). */
    var isParallaxEnabled = false

    /** Photo landscapes' depth parallax (remote flag and the user's option). */
    var isMagicParallaxEnabled = false

    /** The medium mask share of photo landscapes, 0..1 (remote config). */
    var medMaskPercent = 0f

    /** The skin's label fonts, for the landscape's own labels. */
    var mediumFontStyle: FontStyle? = null
    var smallFontStyle: FontStyle? = null

    /** Pixels at the bottom of the view that the landscape's undisclosed area stays above. */
    var bottomMargin = 0

    /** Pixels at the top of the view that the sky's highest point stays below. */
    var ceilingHeight = 0

    /** The moment model the landscape is drawn from (set by the model constructor). */
    lateinit var model: ModelChangeSet
        private set

    /** The model under the name the sky eraser's preview uses. */
    val momentModel: ModelChangeSet
        get() = model

    /** The moment's time of day (the preview's swipe sets it). */
    val timeOfDay = TimeOfDay()

    inner class TimeOfDay {
        /** Moves the moment to [hour] (0..24) of its local day. */
        fun setHour(hour: Float) {
            moment.setLocalTime(moment.getDayStart() + (hour * 3_600_000L).toLong())
        }
    }

    /** The builders of the native landscapes by id; SceneRegistrar fills it. */
    val sceneRegistry = LandscapeBuilderRegistry()

    /** Builds the landscape of a photo given by URL; SceneRegistrar sets it. */
    var photoLandscapeFactory: ((String) -> Any?)? = null

    /** The last landscape opened was loaded at once (OpenLandscapeTask sets it). */
    var syncLoad = false

    /** The HUD's side panel width (scaled, and in whole pixels) and its size unit, as the screens lay them out. */
    var panelWidth = 0f
    var panelWidthPx = 0
    var referenceSize = 0f

    init {
        cultureController.onChange.add { requestDelta().cultureChanged = true }
        moment.onChange.add(momentListener)
        weather.changeNotifier.add(weatherListener)
    }

    /**
     * The delta of the changes not yet dispatched; the dispatch is scheduled.
     */
    fun requestDelta(): ContextDelta {
        var result = delta
        if (result == null) {
            result = ContextDelta()
            delta = result
        }
        validator.invalidate()
        return result
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    /**
     * Dispatches the pending delta now.
     */
    fun apply() {
        validator.validate()
    }

    private fun validate() {
        val delta = delta ?: return
        // Cleared first, so a listener that changes the context starts a new delta.
        this.delta = null
        onChange.dispatch(DeltaEvent(Event.defaultType(), delta))
    }

    fun isPlaying(): Boolean = playing

    /** Whether the landscape's display shows: its play state, which the thunder and the sky's clouds run by. */
    fun isVisible(): Boolean = playing

    /** The landscape's thunder, made on first use; the sky switches it by the weather's thunderstorm. */
    private val lazyThunder = lazy { ThunderModel(this) }
    val thunder: ThunderModel
        get() = lazyThunder.value

    /** The thunder's flash level changed: the flash lights the landscape, so its light is to be read again. */
    fun notifyLevelChanged() {
        requestDelta().light = true
    }

    /** Whether it is warm enough for the street's ghost season figure (GhostsController); no rule shown: never (README). */
    fun isWarm(): Boolean = false

    /** How the landscape looks (VillageActor's skins): no file gives a mini display mode, so it is never mini; onChange tells its changes. */
    val appearance = Appearance()

    class Appearance {
        val display = Display()
        val onChange = EventDispatcher<Any?>()
    }

    class Display {
        val mode = Mode()
    }

    class Mode {
        fun isMini(): Boolean = false
    }

    /** The context's flags; GhostsController doubles its death figure when active, and nothing sets it (README). */
    val flags = Flags()

    class Flags {
        val isActive = false

        /** Whether option flag [id] is on (CarManager's 4: a routed car at the start of a live moment); nothing sets one (README). */
        fun contains(id: Int) = false
    }

    /** The context's switches: its street men (ManPopulator) are on, as nothing shown turns them off (README). */
    private val state = State()

    fun getState() = state

    class State {
        val men = MenSwitch()
    }

    class MenSwitch {
        fun isEnabled() = true
    }

    /** The calendar's special days (3: a festive day, ManPopulator); which days they are is shown nowhere: none (README). */
    fun getCalendar(): Set<Int> = emptySet()

    /** The street's head count the men controller publishes; read by nothing shown. */
    val stats = Stats()

    class Stats {
        var menCount = 0
            private set

        fun setMenCount(n: Int) {
            menCount = n
        }
    }

    fun setPlay(value: Boolean) {
        if (playing != value) requestDelta().changed = true
        playing = value
    }

    /**
     * The weather's wind speed in meters per second, NaN while unknown.
     */
    fun windSpeed(): Float = weather.wind.speed.value

    fun getWindSpeed(): Float = windSpeed()

    /**
     * How many times faster than real time the landscape's clock runs.
     */
    fun timeSpeed(): Float = timeSpeed

    fun setTimeSpeed(value: Float) {
        if (timeSpeed == value) return
        timeSpeed = value
        requestDelta().timeChanged = true
    }

    /**
     * [color] lights the landscape's surfaces; while [dark] its lamps and windows glow.
     */
    fun setLight(color: Int, dark: Boolean) {
        if (light.set(color, dark)) requestDelta().light = true
    }

    /**
     * The air between the eye and a part takes on [color], and hides the part fully at
     * [visibility] meters (NaN: clear air).
     */
    fun setAir(color: Int, visibility: Float) {
        if (airColor == color && (this.visibility == visibility || this.visibility.isNaN() && visibility.isNaN())) return
        airColor = color
        this.visibility = visibility
        requestDelta().visibility = true
    }

    /**
     * Fills the colour transform [ct] for a part [distance] meters away: a "light" part (a lamp,
     * a lit window) shines unshaded while the lamps are on, any other kind takes the light's
     * colour; then the air covers it in proportion to the distance. The alpha is kept.
     */
    @JvmOverloads
    fun computeColorTransform(ct: FloatArray, distance: Float, kind: String? = "ground") {
        val alpha = ct[3]
        ColorVectors.copy(ColorVectors.createVector(alpha), ct)
        if (kind != "light" || !light.isOn) ColorVectors.setBackColor(ct, shadedLightColor())
        val cover = mist.coverAt(distance)
        if (cover > 0f) ColorVectors.setFrontColor(ct, airColor, cover)
    }

    /** The air seen as a mist: its colour, and how much of a part [distance] meters away it hides. */
    inner class Mist {
        /** The air's colour (the haze over far parts). */
        val color: Int
            get() = airColor

        /** The distance in meters at which the air hides a part fully; clear air: the largest float. */
        fun getLevel(): Float = if (visibility.isNaN()) Float.MAX_VALUE else visibility

        /** How much of a part [distance] meters away the air hides, as the overcast's fog reads it. */
        fun getAlpha(distance: Float): Float = coverAt(distance)

        fun coverAt(distance: Float): Float =
            if (visibility.isNaN() || distance.isNaN() || distance <= 0f) 0f else minOf(1f, distance / visibility)

        /** The air's colour at [distance] meters with its cover as the alpha, one ARGB value (the sun's glow). */
        fun colorAt(distance: Float): Int = ColorUtil.withAlpha(airColor, coverAt(distance))

        fun getColorAt(distance: Float, out: ColorWithAlpha): ColorWithAlpha {
            out.color = airColor
            out.alpha = coverAt(distance)
            return out
        }
    }

    val mist = Mist()

    /** The weather's effects on the air (the sun's glow reads them): its [Fog]. */
    inner class WeatherEffects {
        val fog = Fog()
    }

    /** The fog: while the weather's mist is fog, its density is the air's cover at the glow's haze distance; else none. */
    inner class Fog {
        val density: Float
            get() = if (weather.sky.mist.type == "fog") mist.coverAt(4500f) else 0f
    }

    val weatherEffects = WeatherEffects()

    /** The colour a hot day's sky tints things with (ColorFollower): no file gives it, so white. */
    class Palette {
        val color = 0xFFFFFF
    }

    val palette = Palette()

    /** The sky as the parts see it: [Sky.color] (0xRRGGBB) clears the water's reflection; the sky model's default until set. */
    inner class Sky {
        var color = 0xe0e0e0

        // the sun and moon as the butterflies' spawner reads them (its sun's elevation)
        val state
            get() = model.astro.state
    }

    val sky = Sky()

    /** The landscape's decor switch (OceanLifePart adds its decor while on): nothing shown turns it on. */
    class DecorOption {
        private var enabled = false

        fun isEnabled(): Boolean = enabled
    }

    val decorOption = DecorOption()

    /** The seasonal events' switch (MorozActorBase's winter visitors come while it is on or a banner shows): nothing shown turns it on. */
    val eventSettings = DecorOption()

    /** The location whose season is shown, as its selector (the landscape's location, LocationFlag). */
    fun getLocationSelector(): LocationSelector? = location

    // what the grandpa scenes read on the context
    /** The landscape's measures (the skeleton scenes' floor). */
    val metrics: LandscapeMetrics = LandscapeMetrics()

    /** The snowman's controller, once the landscape has made it (it registers itself when it starts). */
    lateinit var snowmanController: app.snowman.SnowmanController

    // The same job under the other names that callers use.
    @JvmOverloads
    fun applyColor(ct: FloatArray, distance: Float, kind: String? = "ground") = computeColorTransform(ct, distance, kind)
    @JvmOverloads
    fun applyTint(ct: FloatArray, distance: Float, kind: String? = "ground") = computeColorTransform(ct, distance, kind)
    @JvmOverloads
    fun updateColorTransform(ct: FloatArray, distance: Float, kind: String? = "ground") = computeColorTransform(ct, distance, kind)

    companion object {
        /** The light's colour at night (no file gives it): a dim blue grey. */
        const val NIGHT_LIGHT = 0x4a5470

        /** [applyColor] of [context], as a house's colour step calls it. */
        fun applyColor(context: LandscapeContext, ct: FloatArray, distance: Float, kind: String? = "ground") =
            context.computeColorTransform(ct, distance, kind)
    }
    fun fillColorTransform(ct: FloatArray, distance: Float) = computeColorTransform(ct, distance)
    fun computeColor(ct: FloatArray, distance: Float, kind: String?) = computeColorTransform(ct, distance, kind)

    fun dispose() {
        if (this::model.isInitialized) model.onChange.remove(modelListener)
        if (this::model.isInitialized) model.momentWeather.changeEvent.remove(dayListener)
        moment.onChange.remove(momentListener)
        weather.changeNotifier.remove(weatherListener)
        validator.cancel()
        delta = null
        onChange.dispose()
        _soundPool?.dispose()
        _soundPool = null
        _spineManager?.dispose()
        _spineManager = null
        _buildFlags?.dispose()
        _buildFlags = null
        if (lazyThunder.isInitialized()) thunder.dispose()
        isDisposed = true
    }

    // the actors' skin settings (GrandmaActor: random skins outside winter unless fixed); nothing shown sets them, so both are off
    val settings = SkinSettings()

    inner class SkinSettings {
        val isRandomSkin = false
        val isFixedSkin = false

        /** The weather the skins follow (the tractor's cistern: snow). */
        val state = WeatherState()
    }

    inner class WeatherState {
        val isSnowy: Boolean
            get() = weather.isSnowing
    }

    // the shown location's current info (SeasonConditions: its season map); none for a bare moment
    val locationInfo: app.location.LocationInfo?
        get() = location?.currentInfo

    /** The shown location's current info (SeaSleepController's day cycle); throws for a bare moment. */
    fun location(): app.location.LocationInfo = checkNotNull(locationInfo)

    // what the village's flyers and storks read on the context
    /** The shown location's climate (its season curve; warm: no winter). */
    val climate: app.season.Climate
        get() = app.season.Climate(location)

    /** The moment model the landscape is drawn from. */
    @JvmName("requireModel")
    fun getModel(): ModelChangeSet = model

    /** The shown location's season data (StorksPart): its season map, none without a server answer. */
    fun getLocationModel(): LocationModel = LocationModel()

    inner class LocationModel {
        fun getSeasonInfo(): LocationModel = this
        fun getSeasonMap(): SeasonMap? = climate.getSeasonCurve()
    }

    /** The season shown, by name. */
    fun getSeasonContext(): SeasonContext = SeasonContext()

    inner class SeasonContext {
        fun getSeasonName(): String = season.id
    }

    /** The moment's season, as the tractor's dirt reads it ([MomentInfo.season]). */
    val calendar: MomentInfo
        @JvmName("calendarOf") get() = getMoment()

    /** The moment as the migratory birds read it: its season and local time. */
    @JvmName("momentInfo")
    fun getMoment(): MomentInfo = MomentInfo()

    inner class MomentInfo {
        val season: String
            get() = this@LandscapeContext.season.id

        fun getTime(): Long = moment.localTime
    }

    /** The region the landscape shows: Russia while its culture is Russian (Ded Moroz, the cat's Russian scenes), else the world. */
    val region: app.region.Region
        get() = if (culture == Culture.RUSSIA) app.region.Region.RUSSIA else app.region.Region.WORLD

    /** The landscape's locale as the cat's roof scene reads it: its region. */
    fun getLocale(): LocaleInfo = LocaleInfo()

    inner class LocaleInfo {
        fun getRegionId(): app.region.RegionId = region
    }

    /** The season shown, as the winter visitors read it ([SeasonState.seasonId]). */
    val seasonState: SeasonState
        get() = SeasonState(season.id)

    class SeasonState(val seasonId: String)

    /** Whether something holds the landscape's flyers back (MigratoryBirdsPart.canSpawnFlock); what would is shown nowhere: nothing. */
    val status = Status()

    class Status {
        fun isBlocking(): Boolean = false
    }
}

typealias ThunderContext = LandscapeContext
