/*
 * Holds one saved location: a server-provided Location2 plus the user's own choices (custom name,
 * auto flag, landscape, season, provider ids, demo flag, weather station and parent), and answers
 * country- and date-based questions from the country and region ids in the server path. Each
 * setter compares against the old value and, only on a real change, marks a LocationInfoFlags
 * delta that is created on demand. apply() wraps that pending delta in a DeltaEvent, clears it and
 * dispatches it to the events listeners. readJson/writeJson and fromJson/toJson round-trip the
 * state through a JSON object with a nested "server" object and an optional "station" object. Most
 * members call assertThread, so they must run on the thread that owns this ThreadObject.
 */
package app.location

import report.ErrorReporter
import app.map.GeoPoint
import app.astro.SunCalculator
import kotlinx.serialization.json.jsonObject
import app.season.SeasonMap
import time.TimeUtils
import app.util.AdsState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import util.json.JsonUtils
import rs.core.log
import rs.core.thread.ThreadController
import rs.core.thread.ThreadObject

class LocationInfo : ThreadObject {

    /**
     * Receives one DeltaEvent for each apply() that finds a pending delta; LocationRepository.add
     * subscribes its listener here.
     */
    @JvmField
    var events = EventDispatcher<Event>()

    /** What the app keeps about the location besides its settings: nothing sets a redirect, so none is followed. */
    class Meta {
        var redirectId: String? = null
    }

    @JvmField
    val meta = Meta()

    companion object Factory {
        // Returns null when the text does not parse, after logging the input, or when readJson
        // fails.
        fun fromJson(s: String): LocationInfo? {
            var element: JsonElement
            // Only parse failures are reported here; a false from readJson returns null without
            // any report.
            try {
                element = JsonUtils.parse(s)
            } catch (e: Exception) {
                ErrorReporter.warn("json", s)
                ErrorReporter.report(e)
                return null
            }

            // If the text is valid JSON but not an object, jsonObject throws, and that exception
            // is not caught here.
            val obj = element.jsonObject
            // Built with no location and no controller, so readJson creates the empty Location2
            // that it then fills.
            val info = LocationInfo(null, null)
            if (!info.readJson(obj)) {
                return null
            }
            return info
        }
    }

    /**
     * Only setServer assigns this field; getServer throws while it is null, so most getters need
     * it set first.
     */
    private var server: Location2? = null
    private var auto = false
    private var landscapeId: String? = null
    private var seasonId: String? = null
    private var station: WeatherStation? = null
    private var demo = false
    private var customName: String? = null
    private var parent: LocationInfo? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Change flags gathered since the last apply(); null means there is nothing to publish.
     */
    private var delta: LocationInfoFlags? = null

    /**
     * A null location leaves server unset, so getServer() throws until readJson supplies one.
     */
    constructor(location: Location2?) : super() {
        if (location != null) {
            setServer(location)
        }
    }

    constructor(location: Location2?, controller: ThreadController?) : super(controller) {
        if (location != null) {
            setServer(location)
        }
    }

    /**
     * Used only by isValidDate type 4, which passes its negation to SeasonCalc.seasonTimes to
     * choose how the season day is computed.
     */
    private val isLegacyId: Boolean
        private get() {
            assertThread()
            return countryId == "2017370" || countryId == "690791" || countryId == "630336" || countryId == "3194884" || countryId == "6290252"
                    || countryId == "1522867"
        }

    // The region id is the part between the first and the second slash of the server path
    private fun parseRegionId(): String? {
        assertThread()
        val firstSlash = serverLandscape.indexOf("/")
        var secondSlash = -1
        if (firstSlash != -1) {
            secondSlash = serverLandscape.indexOf("/", firstSlash + 1)
        }
        // For a path "A/B/C", firstSlash is 1 and secondSlash is 3, which gives "B"; "A/B" has no
        // second slash and yields null.
        return if (firstSlash != -1 && secondSlash != -1) {
            serverLandscape.substring(firstSlash + 1, secondSlash)
        } else null
    }

    /**
     * Returns the text before the first slash, so "A/B" gives "A"; a path with no slash fails the
     * check with IllegalStateException, and isCountryUnknown lets callers test for that first.
     */
    private fun parseCountryId(): String {
        assertThread()
        val firstSlash = serverLandscape.indexOf("/")
        check(firstSlash != -1) { "LocationInfo.getCountryId(), country id missing" }
        return serverLandscape.substring(0, firstSlash)
    }

    /**
     * Swaps the server so that only the current one stays registered as an inter-thread child;
     * unlike the public setters, it records no delta.
     */
    private fun setServer(value: Location2?) {
        val oldServer = server
        if (oldServer != null) {
            removeInterThreadChild(oldServer)
        }
        checkNotNull(value)
        server = value
        addInterThreadChild(value)
    }

    private fun createTracker(): SunCalculator {
        assertThread()
        return SunCalculator()
    }

    private fun computePrecision(): Int {
        assertThread()
        val key = CityIdResolver.denormalize(countryId)
        // The result of the lookup is not used, the precision is always 2
        listOf(*RadarFrame.idArray).contains(key)
        return 2
    }

    /**
     * Only three country ids have a fixed date; every other id returns 0, which isValidDate type 5
     * tests with TimeUtils.isUnset. Only the month and day of these year-2000 times are compared
     * later.
     */
    private fun getStartDate(): Long {
        assertThread()
        when (countryId) {
            "2017370" -> return TimeUtils.makeTime(2000, 6, 12)
            "6251999" -> return TimeUtils.makeTime(2000, 7, 1)
            "6252001" -> return TimeUtils.makeTime(2000, 7, 4)
            else -> return 0
        }
    }

    /**
     * Computed once, from the server path as it is on first read; a path changed later by readJson
     * or copyFrom is not reflected, and the same holds for countryId and precision.
     */
    private val regionId: String? by lazy { parseRegionId() }

    /**
     * Hours from GMT as the server reports them, passed through unchanged, including NaN;
     * offsetMillis turns NaN into 0, but this getter does not.
     */
    val offset: Float
        get() {
            assertThread()
            return getServer().getTimeZoneOffset()
        }

    /** The location's time zone, its offset from GMT in hours (the offset above). */
    fun getTimeZone(): Float = offset

    /** The name shown; setting it gives the location its own name (setName; the promo scenes name their city so). */
    @get:JvmName("shownName")
    @set:JvmName("setShownName")
    var name: String?
        get() = getName()
        set(value) {
            // Assigning null throws IllegalStateException instead of clearing the name; clearName
            // is how the custom name is dropped.
            setName(checkNotNull(value))
        }

    fun getCustomName(): String? {
        assertThread()
        return customName
    }

    fun hasCustomName(): Boolean {
        assertThread()
        return customName != null
    }

    val isAuto: Boolean
        get() {
            assertThread()
            return auto
        }

    /**
     * Tests the country id only; this is unrelated to the demo flag that isDemo and setDemo
     * handle.
     */
    fun isDemoLocation(): Boolean {
        return countryId == "630336"
    }

    /** True for a location in Ukraine (GeoNames country id 690791). */
    fun isUkraine(): Boolean = countryId == "690791"

    /** The location keeps the new year (Dec 31) rather than Christmas Eve as its holiday; no file names one that does. */
    fun celebratesNewYear(): Boolean = false

    /** True when the server path names no country (parseCountryId would throw). */
    val isCountryUnknown: Boolean
        get() = !serverLandscape.contains("/")

    /**
     * True for the first-location country, the identity country or a fixed list of further country
     * ids; it reads countryId, so it throws for a path with no slash.
     */
    fun isSpecialLocation(): Boolean {
        assertThread()
        val s: String
        s = countryId
        return isFirstLocation() || isIdentityLocation() || s == "630336" || s == "617790" || s == "1522867" || s == "1512440" || s == "1527747" || s == "1218197" || s == "1220409" || s == "614540" || s == "174982" || s == "587116" || s == "614540"
    }

    /**
     * The same set as isSpecialLocation, minus the identity country.
     */
    fun isSpecialNonDistrict(): Boolean {
        return isSpecialLocation() && !isIdentityLocation()
    }

    fun hasRadar(): Boolean {
        assertThread()
        return getServer().hasRadar
    }

    fun hasServer(): Boolean {
        assertThread()
        return server != null
    }

    // True when the sun is higher than 10 degrees at the given time
    fun hasSignificantPrecipitation(time: Long): Boolean {
        assertThread()
        // tracker is shared state: setTime changes it for every later reader, so setting the time
        // and reading the position must stay together on the owning thread.
        tracker.setTime(time)
        val position = tracker.getSunPosition(dataSource)
        return position.altitude > 10.0
    }

    val isDemo: Boolean
        get() {
            assertThread()
            return demo
        }

    fun isFeatured(): Boolean {
        return isSpecialLocation() || countryId == "294640"
    }

    /**
     * type selects the date window tested on the day of time as TimeUtils reads it: 5 is the
     * country's fixed date, 4 a window around a season day, and 1 to 3 fixed month and day ranges.
     * Any other type returns false.
     */
    fun isValidDate(time: Long, type: Int): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfMonth(time)
        val month = TimeUtils.getMonth(time)
        when (type) {
            5 -> {
                val startDate = getStartDate()
                if (TimeUtils.isUnset(startDate)) {
                    return false
                }
                return month == TimeUtils.getMonth(startDate) && day == TimeUtils.getDayOfMonth(startDate)
            }

            4 -> {
                val dayNumber = TimeUtils.getDayOfYear(time)
                val notLegacy = !isLegacyId
                val year = TimeUtils.getYear(time)
                val seasonDayNumber = TimeUtils.getDayOfYear(SeasonCalc.seasonTimes(year, notLegacy))
                // The window runs from three days before to one day after the season day: with a
                // seasonDayNumber of 100, day numbers 97 through 101 match.
                return dayNumber <= 1 + seasonDayNumber && dayNumber >= seasonDayNumber - 3
            }

            // && binds tighter than ||, so this reads as (month 9 and day 29 or later) or (month
            // 10 and day 1).
            1 -> return month == 9 && day >= 29 || month == 10 && day == 1
            2 -> return month == 1 && day >= 12 && day <= 14
            3 -> return month == 3 && day == 1
        }
        return false
    }

    /**
     * Restricted either by country or by one of several region ids; every region id in
     * isPremiumRestricted is also listed here, so a premium-restricted location is always
     * restricted too.
     */
    fun isRestricted(): Boolean {
        return countryId == "130758" || regionId == "703883" || regionId == "694422" || regionId == "702657" || regionId == "709716" || regionId == "687699" || regionId == "706442"
    }

    fun isPremiumRestricted(): Boolean {
        return regionId == "702657" || regionId == "709716" || regionId == "687699" || regionId == "706442"
    }

    /** A private location: nothing in the app marks one (no source or key names it), so none is. */
    fun isPrivate(): Boolean = false

    /**
     * Whether the location celebrates holiday [holidayId] (4 is the egg hunt's, the Easter window) on
     * the local day of [localTime]: the date windows of [isValidDate].
     */
    fun isHoliday(localTime: Long, holidayId: Int): Boolean = isValidDate(localTime, holidayId)

    /** Whether the location shows the device's time: nothing marks one, so none does (AdvancedSettingsPage). */
    fun isUsingDeviceTime(): Boolean = false

    fun isFirstLocation(): Boolean {
        return countryId == "2017370"
    }

    fun isIdentityLocation(): Boolean {
        assertThread()
        return countryId == "690791"
    }

    fun isSpecialDateLocation(): Boolean {
        assertThread()
        return countryId == "6252001"
    }

    /**
     * Chooses a pair of week days by whether the country is in RadarFrame.ids: 6 and 7 for those
     * countries, 7 and 1 for the rest, using the numbering that TimeUtils.getDayOfWeek returns.
     */
    fun isSeasonActive(time: Long): Boolean {
        assertThread()
        val dayOfWeek = TimeUtils.getDayOfWeek(time)
        val s = countryId
        return if (RadarFrame.ids.contains(s)) {
            dayOfWeek == 6 || dayOfWeek == 7
        } else {
            dayOfWeek == 7 || dayOfWeek == 1
        }
    }

    /**
     * Reads an object shaped like writeJson's output. The server is read first, and a false from
     * it aborts with the other fields untouched; after that the delta is marked all, so the next
     * apply() announces a full reload.
     */
    fun readJson(element: JsonElement?): Boolean {
        assertThread()
        if (server == null) {
            setServer(Location2(null))
        }
        val obj = JsonUtils.getJsonObject(element, "server")
        if (!getServer().readJson(obj)) {
            return false
        }
        setAuto(JsonUtils.getBoolean(element, "auto", false))
        customName = JsonUtils.getString(element, "name")
        setLandscapeId(JsonUtils.getString(element, "landscape"))
        currentProviderId = JsonUtils.getString(element, "currentProviderId")
        forecastProviderId = JsonUtils.getString(element, "forecastProviderId")
        // Empty provider ids become null, which matches how setProviderId stores an empty id.
        if ("" == currentProviderId) {
            currentProviderId = null
        }
        if ("" == forecastProviderId) {
            forecastProviderId = null
        }
        setSeasonId(JsonUtils.getString(element, "seasonId"))
        setDemo(JsonUtils.getBoolean(element, "demo", false))
        val stationObj = JsonUtils.getJsonObject(element, "station")
        // The empty-station message is logged only while AdsState.bannerShown is set; the station
        // is assigned either way.
        if (AdsState.bannerShown && stationObj != null && stationObj.isEmpty()) {
            log("readJson: empty station node for " + id)
        }
        setStation(WeatherStation.fromJson(stationObj))
        getOrCreateDelta().all = true
        return true
    }

    /**
     * Created lazily with the id at that moment, so the first change after an apply() starts a
     * fresh set of flags.
     */
    fun getOrCreateDelta(): LocationInfoFlags {
        assertThread()
        var current = delta
        if (current == null) {
            current = LocationInfoFlags(id)
            delta = current
        }
        return current
    }

    /** Marks the server part as loaded, so the next apply() reports it. */
    fun markLoaded(value: Boolean) {
        getOrCreateDelta().server = value
    }

    /**
     * Returns early when there is no custom name, so no delta is recorded; afterwards getName
     * falls back to the server's name.
     */
    fun clearName() {
        assertThread()
        if (customName == null) {
            return
        }
        customName = null
        getOrCreateDelta().all = true
    }

    // Returns the server's city id, or the own id when there is none
    fun getCityId(): String {
        assertThread()
        val cityId = getServer().cityId
        return cityId ?: id
    }

    fun getParentOrSelf(): LocationInfo {
        assertThread()
        return parent ?: this
    }

    /**
     * As in the other setters, an unchanged value returns early, so no delta is created and a
     * later apply() dispatches nothing for it.
     */
    fun setAuto(value: Boolean) {
        assertThread()
        if (auto == value) {
            return
        }
        auto = value
        getOrCreateDelta().all = true
    }

    /**
     * Compares with ==, so an equal parent is ignored; the old parent is detached and the new one
     * attached as an inter-thread child before the field changes.
     */
    fun setParent(value: LocationInfo?) {
        if (parent == value) {
            return
        }
        val oldParent = parent
        if (oldParent != null) {
            removeInterThreadChild(oldParent)
        }
        if (value != null) {
            addInterThreadChild(value)
        }
        parent = value
        getOrCreateDelta().all = true
    }

    /**
     * The delta is cleared before dispatch, so a listener that changes this info starts a fresh
     * delta, which a later apply() publishes.
     */
    fun apply() {
        assertThread()
        val pendingDelta = delta ?: return
        val event: Event = DeltaEvent(Event.defaultType(), pendingDelta)
        delta = null
        events.dispatch(event)
    }

    /**
     * Goes through the setters so that only real changes are flagged. The name and provider ids
     * are assigned directly, which is why their difference is checked first and marked as all.
     */
    fun copyFrom(ob: LocationInfo) {
        assertThread()
        getServer().copyFrom(ob.getServer())
        if (customName != ob.customName || currentProviderId != ob.currentProviderId || forecastProviderId != ob.forecastProviderId) {
            getOrCreateDelta().all = true
        }
        customName = ob.customName
        setAuto(ob.isAuto)
        setLandscapeId(ob.getLandscapeId())
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        setDemo(ob.isDemo)
        // The parent is kept only when ob's server has a city, and then as a new LocationInfo made
        // by copy().
        setParent(if (ob.getServer().hasCity()) ob.parent?.copy() else null)
        setStation(ob.getStation()?.copy())
    }

    fun setDemo(value: Boolean) {
        assertThread()
        if (demo == value) {
            return
        }
        demo = value
        getOrCreateDelta().all = true
    }

    /**
     * The literal text "null" is reported and ignored instead of being stored, so the check in
     * writeJson never sees it from this setter.
     */
    fun setLandscapeId(value: String?) {
        assertThread()
        if (value == "null") {
            ErrorReporter.report(IllegalStateException("landscape id is null string"))
            return
        }
        if (landscapeId == value) {
            return
        }
        landscapeId = value
        getOrCreateDelta().all = true
    }

    /**
     * "default" and "" both become null before the check, so setProviderId("forecast", "default")
     * stores null. An unknown requestId throws from getProviderIdFor before the when is reached;
     * "nowcasting" passes that lookup but then throws in the when unless providerId equals its
     * fixed id.
     */
    fun setProviderId(requestId: String, providerId_: String?) {
        var providerId = providerId_
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        assertThread()
        check(providerId != "") { "LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId" }
        if (getProviderIdFor(requestId) == providerId) {
            return
        }
        when (requestId) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> throw IllegalStateException("Unexpected providerId=$providerId")
        }
        getOrCreateDelta().all = true
    }

    /**
     * Throws on first read when the path has no slash; a lazy whose initializer throws is not
     * cached, so the next read tries again.
     */
    val countryId: String by lazy { parseCountryId() }

    /**
     * Starts from an empty Location2 for copyFrom to fill, and uses the one-argument constructor,
     * so no controller is passed.
     */
    fun copy(): LocationInfo {
        assertThread()
        val location = Location2()
        val info = LocationInfo(location)
        info.copyFrom(this)
        return info
    }

    fun setSeasonId(value: String?) {
        assertThread()
        if (seasonId == value) {
            return
        }
        seasonId = value
        getOrCreateDelta().all = true
    }

    /**
     * Compares by identity, so an equal but distinct station still counts as a change; it sets
     * isStationInfo instead of all.
     */
    fun setStation(value: WeatherStation?) {
        assertThread()
        if (station === value) {
            return
        }
        // Read with the info, so an inter-thread child (as the server and the parent): sealed with it.
        station?.let { removeInterThreadChild(it) }
        station = value
        value?.let { addInterThreadChild(it) }
        getOrCreateDelta().isStationInfo = true
    }

    val id: String
        get() {
            assertThread()
            return getServer().id
        }

    fun getName(): String? {
        assertThread()
        return customName ?: getServer().name
    }

    val countryName: String?
        get() {
            return GeoUtil.countryNames()[countryId]
        }

    /**
     * Only a location whose server has a city is a district, and then its own name serves as the
     * district part.
     */
    fun getDistrictName(): String? {
        assertThread()
        return if (!getServer().hasCity()) {
            null
        } else getName()
    }

    /**
     * For a district with a parent this returns the parent's name; in every other case it returns
     * this location's own name.
     */
    fun getParentName(): String? {
        assertThread()
        val name1 = getName()
        if (getServer().hasCity() && parent != null) {
            return checkNotNull(parent).getName()
        }
        return name1
    }

    fun toJson(): String? {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        val obj = JsonObject(map)
        return JsonUtils.toJsonString(obj)
    }

    /**
     * A district "B" under a parent "A" shows "A, B", and a non-district shows only its name; a
     * district with no parent gives its own name twice, as in "B, B".
     */
    val displayName: String?
        get() {
            assertThread()
            val s = getParentName()
            val s1 = getDistrictName()
            return if (s1 == null) s else "$s, $s1"
        }

    /**
     * The per-country value is looked up by country id, with 0.01 when no id matches.
     */
    fun getThreshold(): Float {
        return if (countryId == "2635167" || countryId == "3175395") {
            0.1f
        } else if (countryId == "6252001" || countryId == "3017382") {
            0.3f
        } else if (countryId == "3562981") {
            0.8f
        } else {
            0.01f
        }
    }

    val precision: Int by lazy { computePrecision() }

    fun getParent(): LocationInfo? {
        return parent
    }

    val dataSource: GeoPoint
        get() {
            assertThread()
            return getServer().earthPosition
        }

    fun getLandscapeId(): String? {
        assertThread()
        return landscapeId
    }

    val serverLandscape: String
        get() {
            assertThread()
            return getServer().path
        }

    /**
     * Returns null when no provider is chosen; "nowcasting" always returns a fixed id, and any
     * other unknown requestId throws.
     */
    fun getProviderIdFor(requestId: String): String? {
        assertThread()
        when (requestId) {
            "forecast" -> return forecastProviderId
            "nowcasting" -> return "foreca-nowcasting"
            "current" -> return currentProviderId
        }
        throw IllegalStateException("Unexpected requestId=$requestId")
    }

    fun getSeasonId(): String? {
        assertThread()
        return seasonId
    }

    val dataProvider: SeasonMap
        get() {
            assertThread()
            return checkNotNull(getServer().seasonMap)
        }

    fun getServer(): Location2 {
        return checkNotNull(server)
    }

    fun setName(name: String) {
        assertThread()
        if (customName == name) {
            return
        }
        customName = name
        getOrCreateDelta().all = true
    }

    /**
     * Diagnostic text made of the writeJson output plus the landscape, district flag and
     * normalized city id; LocationRepository.toString hashes it for each entry.
     */
    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        var s = JsonUtils.toJsonString(JsonObject(map))
        s += "\nlandscapeId=" + getLandscapeId()
        s += "\nisDistrict()=" + getServer().hasCity()
        val cityId: String? = getServer().cityId
        s += "\ncityId=" + CityIdResolver.normalizeId(cityId)
        return s
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        val serverMap = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(map, "server", JsonObject(serverMap))
        getServer().writeJson(serverMap)

        // auto is written only when it is true, and as the string "true"; demo goes through
        // putBoolean with a default of false.
        if (isAuto) {
            JsonUtils.putString(map, "auto", "true")
        }
        check(getLandscapeId() != "null") { "myLandscapeId is null string" }
        JsonUtils.putString(map, "name", customName)
        JsonUtils.putString(map, "landscape", getLandscapeId())
        JsonUtils.putString(map, "currentProviderId", currentProviderId)
        JsonUtils.putString(map, "forecastProviderId", forecastProviderId)
        JsonUtils.putString(map, "seasonId", getSeasonId())
        JsonUtils.putBoolean(map, "demo", isDemo, false)
        val stationInfo = getStation()
        if (stationInfo != null) {
            val stationMap = LinkedHashMap<String, JsonElement>()
            JsonUtils.put(map, "station", JsonObject(stationMap))
            stationInfo.writeJson(stationMap as MutableMap<String?, Any?>)
        }
    }

    fun getStation(): WeatherStation? {
        assertThread()
        return station
    }

    val tracker: SunCalculator by lazy { createTracker() }

    /**
     * A NaN offset yields 0, so callers always get a usable shift; any other offset in hours goes
     * through TimeUtils.hoursToMillis.
     */
    val offsetMillis: Long
        get() {
            assertThread()
            val offsetValue = getServer().getTimeZoneOffset()
            return if (offsetValue.isNaN()) {
                0
            } else TimeUtils.hoursToMillis(offsetValue)
        }

    /** The day the HUD's time label counts its date from; no file shows one, so there is none. */
    fun dayStart(): java.util.Date? = null

    /** Today's sunrise and sunset here (SeaSleepController's wake and sleep), as in sun.SunTimes. */
    fun dayCycle(): app.astro.RiseSetTimes {
        val timeZone = getTimeZone()
        // Today's local midnight in this zone is converted back to GMT and passed to RiseSetTimes
        // as the start of the day.
        val localMidnight = TimeUtils.startOfDay(TimeUtils.nowLocal(timeZone))
        return app.astro.RiseSetTimes(dataSource, TimeUtils.localToGmt(localMidnight, timeZone), timeZone, "sunRiseSet")
    }

}
