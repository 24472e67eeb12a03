/*
 * Rotates a random landscape: it holds the current landscape id, a downloaded next id, whether the
 * current one has been seen, when to switch, and a short history, and stores these in the
 * manager's options JSON. Calling seeCurrent marks the current landscape seen, fixes a switch time
 * and starts a download if no next id is known. Once the current is seen and a next id exists,
 * updateSwitch either switches at once or arms switchTimer, whose tick also switches. A switch
 * moves the old id into history, promotes next, clears the seen flag and starts the next download.
 * After readJson, each setter of a stored field calls manager.invalidate.
 */
package yo.lib.mp.model.landscape

import app.util.Clock
import app.store.CoreModel
import report.ErrorReporter
import config.FeatureFlags
import time.TimeUtils
import app.time.Timer
import app.random.RandomSource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.MpLogger
import rs.core.p
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import util.json.JsonUtils
import yo.lib.mp.model.LandscapeManager

/**
 * The controller of the random landscape.
 */

const val HISTORY_SIZE = 7

/**
 * Open so that doScheduleNextDownload can be overridden. writeJson reads the lateinit
 * defaultCurrentId, so afterYoModelLoaded must run before it.
 */
open class RandomLandscapeController {
    /**
     * "http://landscape." + CoreModel.getCurrentHost() + "/l/2469"
     */
     private lateinit var defaultCurrentId: String

     /**
      * Local time when the current landscape is to be switched.
      * The current landscape is expired once this moment has passed.
      */
     private var switchLocalTime: Long = 0
         set(value) {
             // Assigning the same value returns early, so it neither resets the download count nor
             // invalidates.
             if (field == value) return
             // Moving the switch time to another day resets the daily download count. readJson
             // sets this before it loads that count, so the stored count is kept.
             if (TimeUtils.getDay(field) != TimeUtils.getDay(value)) {
                 todayLandscapeDownloadCount = 0
             }
             field = value
             if (initialised) manager.invalidate()
         }

    /**
     * GMT time before which the next landscape is not loaded
     */
     private var nextLoadGmt: Long = 0

     /**
      * How many times the landscape was switched
      */
     var counter: Long = 0
         set(value) {
             if (field == value) return
             field = value
             if (initialised) manager.invalidate()
         }

     /**
      * The getter throws until afterYoModelLoaded or readJson has supplied an id.
      */
     var currentId: String
         get() = checkNotNull(_currentId)
         set(value) {
             if (_currentId == value) return
             _currentId = value
             if (initialised) manager.invalidate()
         }

    private var _currentId: String? = null

    /**
     * "current" id is "seen"
     */
    private var currentSeen = false
         set(value) {
             if (field == value) return
             field = value
             if (initialised) manager.invalidate()
         }

     /**
      * If null then next is not known yet
      */
     var nextId: String? = null
         set(value) {
             if (field == value) return
             field = value
             if (initialised) manager.invalidate()
         }

    /**
     * How many times today "next" was downloaded
     */
    private var todayLandscapeDownloadCount: Long = 0
        set(value) {
            if (field == value) return
            field = value
            if (initialised) manager.invalidate()
        }
    private var manager: LandscapeManager
    private var initialised = false

    /**
     * Dispatched by switchLandscape after the new current id has been applied to the manager.
     */
    val onSwitch = EventDispatcher2()

    // switch timer
    private val switchTimer = Timer(DAY_MS, 1)
    /**
     * Each new switch time lands on a multiple of this gap. When MpLogger.rd is set, the
     * constructor replaces it with 60,000 ms.
     */
    private var landscapeSwitchDelayMs: Long = LANDSCAPE_SWITCH_DELAY_MS

    /**
     * Holds previously shown ids with the oldest at index 0. switchLandscape keeps it to at most
     * HISTORY_SIZE entries with no duplicates.
     */
    val historyList = ArrayList<String>(HISTORY_SIZE)

    constructor(manager: LandscapeManager) {
        if (MpLogger.rd) {
            landscapeSwitchDelayMs = LANDSCAPE_SWITCH_REDUCED_DELAY_MS
        }
        this.manager = manager
    }

    /**
     * Only fills currentId when neither readJson nor an earlier call has set it, so a stored id is
     * never overwritten.
     */
    fun afterYoModelLoaded() {
        defaultCurrentId = "http://landscape." + CoreModel.getCurrentHost() + "/l/2469"
        if (_currentId == null) {
            this.currentId = defaultCurrentId
        }
    }

    fun readJson() {
        readJson(manager.repo.optionsJson)
    }

    private fun readJson(json: JsonObject?) {
        val current = JsonUtils.getObject(json, "current")
        if (current != null) {
            this.currentId = JsonUtils.getString(current, "id") ?: throw IllegalStateException("current id is null")
            this.currentSeen = JsonUtils.getBoolean(current, "seen", false)
        }

        // Cleared first so that a missing "next" object leaves no stale id from an earlier read.
        this.nextId = null
        val next = JsonUtils.getObject(json, "next")
        if (next != null) {
            this.nextId = JsonUtils.getString(next, "id")
        }
        // Set here, so assigning current and next above does not invalidate the manager, but the
        // assignments below do.
        initialised = true

        counter = JsonUtils.getLong(json, "counter", 0)
        switchLocalTime = TimeUtils.parseTime(JsonUtils.getString(json, "switchLocalTime"))
        todayLandscapeDownloadCount = JsonUtils.getLong(json, "todayLandscapeDownloadCount", 0)
        readHistory(json)
    }

    open fun doScheduleNextDownload(delayMs: Long) {
        DownloadRandomLandscapeManifestTask().start()
    }

    /**
     * Writes each id as an object with one "id" field, in list order, so readHistory restores the
     * same order.
     */
    private fun writeHistory(map: HashMap<String, JsonElement>) {
        val itemArray: MutableList<JsonElement> = ArrayList()
        for (id in historyList) {
            val jo = LinkedHashMap<String, JsonElement>()
            JsonUtils.setString(jo, "id", id)
            itemArray.add(JsonObject(jo))
        }
        JsonUtils.setElement(map, "history", JsonArray(itemArray))
    }

    private fun readHistory(json: JsonObject?) {
        historyList.clear()
        val historyArray = JsonUtils.getArray(json, "history") ?: return
        val n = historyArray.size
        for (i in 0 until n) {
            val idElement = historyArray[i]
            // Entries without a string "id" are skipped, not treated as errors.
            val id = JsonUtils.getString(idElement, "id") ?: continue
            historyList.add(id)
        }
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        // The default id is not written, so a missing "current" on the next read leads back to the
        // default through afterYoModelLoaded.
        if (this.currentId != this.defaultCurrentId) {
            val current = JsonUtils.obtainObject(map, "current")
            JsonUtils.setString(current, "id", this.currentId)
            JsonUtils.setBoolean(current, "seen", currentSeen, false)
        }
        if (nextId != null) {
            val next = JsonUtils.obtainObject(map, "next")
            JsonUtils.setString(next, "id", nextId)
        }
        JsonUtils.setLong(map, "counter", counter)
        JsonUtils.setString(map, "switchLocalTime", TimeUtils.formatTimestamp(switchLocalTime))
        JsonUtils.setLong(map, "todayLandscapeDownloadCount", todayLandscapeDownloadCount)
        writeHistory(map)
    }

    private val onTickSwitch: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            p("RandomLandscapeController.onTickSwitch()")
            // Without a downloaded next id there is nothing to switch to, so the tick does
            // nothing.
            if (nextId == null) {
                p("RandomLandscapeController, nextId is null, skipped")
                return
            }
            val maxNextLoadGaps = 12
            // Spreads the next download randomly over one twelfth of the switch period. For
            // example, DAY_MS / 12 = 7,200,000 ms, and a random float of 0.5 gives a 3,600,000 ms
            // delay. With MpLogger.rd, 60,000 / 12 gives at most 5,000 ms.
            var nextLoadDelayMs = DAY_MS / maxNextLoadGaps.toLong()
            if (MpLogger.rd) {
                nextLoadDelayMs = landscapeSwitchDelayMs / maxNextLoadGaps
            }
            nextLoadDelayMs = (nextLoadDelayMs * RandomSource.Default.nextFloat()).toLong()
            p("RandomLandscapeController.onTickSwitch(), nextLoadDelayMs=$nextLoadDelayMs")
            // Set before switchLandscape, because switchLandscape passes computeNextLoadDelayMs()
            // to doScheduleNextDownload.
            nextLoadGmt = TimeUtils.now() + nextLoadDelayMs
            switchLandscape()
        }
    }

    /**
     * Tells how much milliseconds has to pass before next landscape could be loaded.
     */
    private fun computeNextLoadDelayMs(): Long {
        // Returns 0 when the feature flag is on, when no time is set, or when that time has
        // passed. Otherwise it returns the remaining gap.
        if (FeatureFlags.isDownloadWithoutDelay()) {
            return 0
        }
        if (TimeUtils.isUnset(nextLoadGmt)) {
            return 0
        }
        val currentTimeMillis = TimeUtils.now()
        val delta = nextLoadGmt - currentTimeMillis
        if (delta < 0) {
            return 0
        }
        // A gap over a day is reported and replaced with landscapeSwitchDelayMs.
        if (delta > DAY_MS) {
            val reporter = ErrorReporter
            reporter.put("delayMs", delta)
            reporter.report(IllegalStateException("delay exceeds a day, replaced with regular delay"))
            return landscapeSwitchDelayMs
        }
        return delta
    }

    private fun findNextSwitchLocalTime(): Long {
        val local = TimeUtils.localNow()
        val gap = landscapeSwitchDelayMs
        // Integer division rounds down, so this is the next multiple of gap strictly after local.
        // For example, with gap 60,000 and local 125,000: (185,000 / 60,000) = 3, giving 180,000.
        // A local time of exactly 120,000 gives 180,000 too.
        val local2 = Math.floor(((local + gap) / gap).toDouble()).toLong() * gap
        p("findNextSwitchLocalTime(), localNow=" + TimeUtils.formatTimestamp(local) + ", result=" + TimeUtils.formatTimestamp(local2) + ", landscapeSwitchDelayMs=" + landscapeSwitchDelayMs)
        return local2
    }


    fun onNextReady(landscapeId: String) {
        p("RandomLandscapeController.onNextReady(), landscapeId=$landscapeId")
        this.nextId = landscapeId
        // This count is reset by the switchLocalTime setter when the day changes. A third download
        // on the same day (count 3) is reported unless MpLogger.rd is set.
        todayLandscapeDownloadCount++
        if (!MpLogger.rd) {
            if (todayLandscapeDownloadCount > 2) {
                val reporter = ErrorReporter
                reporter.put("todayLandscapeDownloadCount", todayLandscapeDownloadCount)
                reporter.report(IllegalStateException("Too many landscape downloads today"))
            }
        }
        manager.apply()
        updateSwitch()
    }

    private fun updateSwitch() {
        p("RandomLandscapeController.updateSwitch(), switchLocalTime=" + TimeUtils.formatTimestamp(switchLocalTime)
                        + ", currentSeen=" + currentSeen + ", nextId=" + nextId)
        // Switching needs both a seen current and a known next. Otherwise the method waits for
        // seeCurrent or onNextReady.
        if (!currentSeen || nextId == null) return
        if (TimeUtils.isUnset(switchLocalTime)) {
            p("RandomLandscapeController." + "updateLandscape() before switchLandscape(), because switchLocalTime is NaN")
            switchLandscape()
            return
        }
        val localNow = TimeUtils.localNow()
        val delta = switchLocalTime - localNow
        // The switch time has already passed, so the switch happens now rather than through the
        // timer.
        if (delta <= 0) {
            p("RandomLandscapeController.updateLandscape() before switchLandscape(), because delta is negative, delta=" + delta)
            switchLandscape()
            return
        }
        var scheduleDelta = delta
        // The timer delay is capped at one day. Later calls recompute the remaining delta.
        if (delta > DAY_MS) {
            ErrorReporter.report(java.lang.IllegalStateException("delta is longer than 24 hours, rescheduled"))
            scheduleDelta = DAY_MS
        }
        scheduleSwitch(scheduleDelta)
    }

    private fun scheduleSwitch(delayMs: Long) {
        if (!currentSeen) throw IllegalStateException("current is not seen yet")
        p("RandomLandscapeController " + "scheduleSwitch(), delay.sec=" + delayMs / 1000f)
        switchTimer.setDelay(delayMs)
        // reset before start makes the new delay count from now, even if the timer was already
        // running.
        switchTimer.reset()
        switchTimer.start()
    }


    fun switchLandscape() {
        Clock.threadController().checkThread()
        p("RandomLandscapeController.switchLandscape() selecting ${this.nextId}, old=${currentId}")
        if (!currentSeen) throw IllegalStateException("current is not seen yet")
        // Removing before adding moves an id already in the list to the newest end instead of
        // storing it twice. If there are more than 7 entries, the oldest is dropped.
        historyList.remove(currentId)
        historyList.add(currentId)
        if (historyList.size > HISTORY_SIZE) historyList.removeAt(0)
        // currentId is overwritten only after the old value has gone into history.
        this.currentId = this.nextId ?: throw IllegalStateException("nextId is null unexpectedly")
        counter++
        currentSeen = false
        this.nextId = null
        // Stops any pending tick so the old schedule cannot trigger a second switch.
        if (switchTimer.isRunning()) switchTimer.stop()
        switchLocalTime = findNextSwitchLocalTime()
        manager.apply()
        p("Before RandomLandscapeController.onSwitch.dispatch()")
        onSwitch.dispatch()
        // Called after dispatch, with the delay from nextLoadGmt, which onTickSwitch may have set
        // just before.
        doScheduleNextDownload(computeNextLoadDelayMs())
    }

    fun start() {
        p("RandomLandscapeController.start()")
        // Registers the tick listener before anything can arm the timer. With no next id, the
        // timer is armed later by onNextReady or seeCurrent.
        switchTimer.onTick.add(onTickSwitch)
        if (this.nextId == null) {
            return
        }

        updateSwitch()
    }

    fun seeCurrent(): String {
        Clock.threadController().checkThread()
        p("RandomLandscapeController.seeCurrent(), currentId=" + currentId + ", wasSeen=" + currentSeen + ", rd=" + MpLogger.rd)
        if (this.nextId == null) {
            val delayMs = computeNextLoadDelayMs()
            p("RandomLandscapeController.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=" + (delayMs / 1000f))
            doScheduleNextDownload(delayMs)
        }
        if (!currentSeen) {
            currentSeen = true
            // Keeps an existing switch time, so seeing the landscape again does not postpone the
            // switch.
            if (TimeUtils.isUnset(switchLocalTime)) {
                switchLocalTime = findNextSwitchLocalTime()
            }
        }
        // apply runs before updateSwitch, which may switch at once and change currentId. The value
        // returned is read after that.
        manager.apply()
        updateSwitch()
        return currentId
    }

    /**
     * Current id is expired when its switch time has passed.
     */
    fun isCurrentExpired(): Boolean {
        val localNow = TimeUtils.localNow()
        val gap = switchLocalTime - localNow
        // A switch time equal to now does not count as expired, because the test is strictly less
        // than zero.
        return gap < 0
    }
}

/**
 * 24 hours
 */
private const val DAY_MS = 24L * 3600 * 1000

/**
 * Same length as DAY_MS, 86,400,000 ms, so by default the switch times fall on whole local days.
 */
private const val LANDSCAPE_SWITCH_DELAY_MS = 24L * 3600 * 1000 // DAY_MS
private const val LANDSCAPE_SWITCH_REDUCED_DELAY_MS = 60 * 1000L
