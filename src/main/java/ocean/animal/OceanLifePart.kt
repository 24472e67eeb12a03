/*
 * Runs the ocean scene's moving life: vessels and splashing animals are added to one container on
 * timed schedules. A preload task downloads the sprite tree, and onAttach refuses to run without
 * it. onAttach then seeds a due time for every vessel and animal name, derives the interval scale,
 * spawns a starting batch and hooks tick30 to the frame timer. Each tick spawns whatever is due
 * and writes its next due time, so tick30 relies on onAttach having filled that map. The Titanic,
 * iceberg, yellow submarine and war ships bypass the timer; the Titanic is driven by a timestamp
 * kept in the landscape's custom JSON.
 */
package ocean.animal

import report.ErrorReporter
import app.astro.RiseSetTimes as SunRiseSet
import kotlinx.serialization.json.JsonObject
import app.landscape4.BaseScreen
import app.landscape4.SpriteTreeDownloadTask
import app.geometry.Vec2
import ocean.animal.SplashingAnimal.Companion.AnimalInfo
import util.json.JsonUtils
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import time.TimeUtils
import app.util.AdsState
import app.util.Clock
import app.util.DirectionUtil
import app.util.FloatRange
import app.landscape.floating.CarrierVessel
import app.landscape.floating.DefaultVessel
import app.landscape.floating.MotorBoat
import app.landscape.floating.SubmarineVessel
import app.landscape.floating.TitanicVessel
import app.landscape.floating.Vessel
import app.landscape.floating.Vessel.SpeedCalculator.SpawnMode
import app.landscape.floating.Vessel.SpeedCalculator.VesselInfo
import app.landscape.floating.WarShipVessel
import water.WaterLayer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class OceanLifePart(val water: WaterLayer) : BaseScreen("life") {

    /**
     * Assigned only by finishServerTask after a successful download; it stays uninitialized on
     * cancel or error, which onAttach, handleCommand and onDispose check for.
     */
    lateinit var spriteTree: SpriteTree
    /**
     * Clock time when playback last stopped; 0 means playback has never been paused, so the first
     * resume never clears vessels.
     */
    private var lastPlayTime = 0L
    /**
     * Divides spawn intervals in computeSpawnInterval; it stays 1 until onAttach derives it, and
     * values above 1 make vessels appear more often.
     */
    private var scale = 1f
    /**
     * Due time in milliseconds per vessel or animal name. tick30 throws if a name is missing, so
     * onAttach must fill every key first.
     */
    private val nextSpawnTimes = HashMap<String, Long>()

    init {
        setTimeout(2000)
    }

    /**
     * Adds one animal at its own screen position and plays its splash. A dolphin brings two
     * followers; strong wind suppresses dolphins and whale tails.
     */
    private fun spawnAnimal(name: String, info: AnimalInfo) {
        val wind = context.weather.wind
        // The wind check runs before anything is created, so a suppressed animal leaves no trace.
        // The caller still advances its schedule.
        if (wind.speed.getValue() > 13 && name == "Dolphin") {
            return
        }
        if (wind.speed.getValue() > 16 && name == "WhaleTail") {
            return
        }
        val a = SplashingAnimal(this, name, info)
        a.updateScreenX()
        getContainer().addChild(a)
        a.playSplash()
        if (name == "Dolphin") {
            val screenX = a.screenX
            val z = a.worldZ
            val d = a.direction
            var delay = 0L
            // Two more dolphins follow the first one with a random delay
            repeat(2) {
                delay += 400L + Random.nextLong(1000L)
                landscape.threadController.postDelayed(
                    {
                        // The callback can fire after disposal or detachment, so it bails out
                        // rather than add a child to a dead container.
                        if (disposed) return@postDelayed
                        if (parent == null) {
                            ErrorReporter.put("isAttached", attached)
                            ErrorReporter.reportError(IllegalStateException("parent is null"))
                            return@postDelayed
                        }
                        // Followers reuse the first dolphin's screen x, depth and direction, so
                        // the three surface along the same line.
                        val a = SplashingAnimal(this@OceanLifePart, name, info)
                        a.direction = d
                        a.placeOnScreen(screenX, z, 0.2f)
                        getContainer().addChild(a)
                        a.playSplash()
                    },
                    delay
                )
            }
        }
    }

    /**
     * Places the yacht at 39% of the viewport width, converted into container coordinates. The
     * enter script runs only when addToStage is true.
     */
    private fun spawnYacht(zOffset: Float, addToStage: Boolean) {
        val info = vesselInfos["Yacht4"] as VesselInfo
        val vessel = MotorBoat(this, "Yacht4", info)
        vessel.direction = 2
        vessel.worldZ = zOffset
        val offsetFactor = 0.39f
        val offset = Vec2(context.renderer.viewportWidth * offsetFactor, 0f)
        // The same Vec2 is passed as input and output, so the converted x overwrites the
        // screen-space value.
        val global = getContainer().globalToLocal(offset, offset)
        vessel.screenX = global.components[0]
        getContainer().addChild(vessel)
        if (addToStage) {
            vessel.startEnterScript()
        }
    }

    /**
     * Same placement as spawnYacht, but at 89% of the viewport width with the opposite direction.
     */
    private fun spawnContainerShip(zOffset: Float, addToStage: Boolean) {
        val info = vesselInfos["ContainerShip3"] as VesselInfo
        val vessel = DefaultVessel(this, "ContainerShip3", info)
        vessel.direction = 1
        vessel.worldZ = zOffset
        val offsetFactor = 0.89f
        val offset = Vec2(context.renderer.viewportWidth * offsetFactor, 0f)
        val global = getContainer().globalToLocal(offset, offset)
        vessel.screenX = global.components[0]
        getContainer().addChild(vessel)
        if (addToStage) {
            vessel.startEnterScript()
        }
    }

    /**
     * Registers the download as a landscape content task once it signals start.
     */
    private fun startServerTask(task: SpriteTreeDownloadTask, it: TaskResult) {
        landscape.addContentTask(task)
    }

    /**
     * Creates the vessel class matching the name and positions it for the spawn mode. With finish
     * set, it also starts the enter script and writes the name's next due time. Special names
     * return null when skipSpecial is true.
     */
    private fun spawnVesselWhenDelayTimeComes(
        name: String,
        info: VesselInfo,
        spawnMode: SpawnMode,
        time: Long,
        skipSpecial: Boolean = true,
        finish: Boolean = true
    ): Vessel? {
        if (skipSpecial && isSpecial(name)) {
            return null
        }
        log("spawnVessel(), name=$name")
        // The order of branches matters: names are tested for the two unique vessels first, then
        // by prefix, and any unmatched name falls back to DefaultVessel.
        val vessel: Vessel = when {
            name == "Titanic" -> TitanicVessel(this, name, info)
            name == "YellowSubmarine" -> SubmarineVessel(this, name, info)
            isSpeedboat(name) -> {
                // rnd lies in [-0.2, 0.2), so the speed lands in 240–360. It is written into the
                // shared companion info, so later uses of that entry see the new value.
                val rnd = (Random.nextFloat() - 0.5f) * 0.4f
                info.speed = (rnd + 1f) * 300f
                CarrierVessel(this, name, info)
            }
            isSailing(name) -> MotorBoat(this, name, info)
            isWarShip(name) -> WarShipVessel(this, name, info)
            else -> DefaultVessel(this, name, info)
        }
        vessel.positionFor(spawnMode)
        getContainer().addChild(vessel)
        if (finish) {
            vessel.startEnterScript()
            val delayInSec = vessel.landscapeTravelTime
            // randomTimeCoeff lies in [0.75, 1.25) and stretches or shrinks the whole wait.
            val rnd = (Random.nextFloat() - 0.5f) * 0.25f
            val randomTimeCoeff = 1f + 2f * rnd
            if (spawnMode == SpawnMode.OFFSCREEN_DELAYED ||
                spawnMode == SpawnMode.OFFSCREEN_LANDSCAPE ||
                spawnMode == SpawnMode.OFFSCREEN_INSTANT
            ) {
                // Off-screen spawns wait for the full crossing plus the scaled interval. Example:
                // a 20 s crossing, a 40 s interval and a coefficient of 1 give time + 60000 ms.
                val randomTime = delayInSec + computeSpawnInterval(computeVesselSpeed(name, info), delayInSec)
                nextSpawnTimes[name] = time + (randomTime * 1000f * randomTimeCoeff).toLong()
            } else {
                // On-screen spawns count only the part of the crossing left, scaled by (1 -
                // landscapeSpeed), and are based on Clock.now() rather than the passed time.
                val randomTime = computeSpawnInterval(computeVesselSpeed(name, info), delayInSec)
                val offset = vessel.landscapeSpeed
                nextSpawnTimes[name] = Clock.now() + ((delayInSec * (1 - offset) + randomTime) * 1000f * randomTimeCoeff).toLong()
            }
        }
        return vessel
    }

    private fun finishServerTask(task: SpriteTreeDownloadTask, result: TaskResult) {
        log("OceanLifePart.serverTask finish")
        // A failed or cancelled download only logs and leaves spriteTree unset; a successful one
        // with a null tree throws in checkNotNull.
        if (task.isCancelled || task.error != null) {
            log("serverTask failed, cancelled=${task.isCancelled}, error=${task.error}")
            return
        }
        spriteTree = checkNotNull(task.spriteTree)
    }

    /**
     * Returns the animal's spawn delay in seconds. For dolphins it is halved while the sine of the
     * sun's elevation is in [0, 0.25), meaning the sun is low but not below the horizon.
     */
    private fun computeAnimalSpeed(name: String, info: AnimalInfo): Float {
        val delayInSec = info.delay
        val a = context.model.astro.state.sun.elevation.toFloat()
        // 0.017453292 is π/180, so the elevation is treated as degrees and converted to radians
        // for sin.
        val a2 = a * 0.017453292f
        val maxOffsetCoeff = sin(a2)
        val factor = if (maxOffsetCoeff >= 0 && maxOffsetCoeff < 0.25f) 0.5f else 1f
        return if (name == "Dolphin") delayInSec * factor else delayInSec
    }

    /**
     * Returns the average gap in seconds between spawns of this vessel, starting from info.weight.
     * Sailing vessels are adjusted by MotorBoat.adjustInterval, and sailing vessels and speedboats
     * wait four times longer while the sun is below the horizon.
     */
    private fun computeVesselSpeed(name: String, info: VesselInfo): Float {
        var speed = info.weight
        if (isSailing(name)) {
            speed = MotorBoat.adjustInterval(context, speed)
        }
        val a = context.model.astro.state.sun.elevation.toFloat()
        val a2 = a * 0.017453292f
        val coeff = sin(a2)
        val factor = if (coeff < 0 && (isSailing(name) || isSpeedboat(name))) 4.0f else 1f
        return speed * factor
    }

    /**
     * Example: with averageTime 60, speedSec 20 and scale 2 the result is (60 + 20 - 40) / 2 = 20
     * s; with scale 1 it is just averageTime.
     */
    private fun computeSpawnInterval(averageTime: Float, speedSec: Float): Float {
        return (averageTime + speedSec - speedSec * scale) / scale
    }

    /**
     * Called on every play-state change. Stopping records the time; resuming after more than
     * 600000 ms (ten minutes) drops all vessels and reseeds them, while animals stay.
     */
    private fun onLandscapePlayChange(o: Any?) {
        if (landscape.isPlay) {
            val t = Clock.now()
            if (lastPlayTime != 0L && t - lastPlayTime > 600000) {
                // Vessels are collected first and removed afterwards, so the children list is not
                // modified while it is being iterated.
                val killList = ArrayList<DisplayObject>()
                for (child in getContainer().children) {
                    if (child is Vessel) {
                        killList.add(child)
                    }
                }
                for (child in killList) {
                    getContainer().removeChild(child)
                }
                spawnDueVessels(t)
            }
            return
        }
        lastPlayTime = Clock.now()
    }

    /**
     * Decides whether the Titanic should appear, gated by a timestamp in the landscape's custom
     * JSON that must be unset or at least 48 hours old. The new timestamp is saved only in the
     * branches that reach the Titanic spawn, whether or not the context is playing.
     */
    private fun updateTitanicTimestamp() {
        val location = checkNotNull(context.model.location.currentInfo)
        val info = landscape.requireInfo()
        val o = info.customJson
        val galaxy = JsonUtils.getLong(o, "titanicTimestamp", 0L)
        val moment = location.getTimeZone()
        val now = TimeUtils.nowLocal(moment)
        if (galaxy <= 0 || now - galaxy >= 172800000) {
            val json = JsonUtils.toMutableMap(o)
            JsonUtils.setLong(json, "titanicTimestamp", now)
            val day0 = TimeUtils.startOfDay(now)
            val day0moment = TimeUtils.localToGmt(day0, moment)
            val dayOfWeek = TimeUtils.getDayOfWeek(day0)
            // On a day with dayOfWeek 2, the Titanic appears if it is still before that day's
            // sunrise.
            if (dayOfWeek == 2) {
                val last = day0 + SunRiseSet(location.dataSource, day0moment, moment, "sunRiseSet").getRiseTime()
                if (now < last) {
                    if (context.isPlaying()) spawnTitanic(true)
                    info.customJson = JsonObject(json)
                    info.apply()
                    return
                }
            }
            // Steps (8 - dayOfWeek) % 7 days ahead: dayOfWeek 3 gives 5 days, and dayOfWeek 1
            // gives 0, the same day.
            val daysSinceMonday = (8 - dayOfWeek) % 7
            val nextMonday = day0 + 86400000L * daysSinceMonday
            val nextMondayMoment = TimeUtils.localToGmt(nextMonday, moment)
            // The threshold is that day's sunset plus 1800000 ms (30 minutes). now can exceed it
            // only when the target day is today.
            val titaniaTimestamp = nextMonday + SunRiseSet(
                location.dataSource,
                nextMondayMoment,
                moment,
                "sunRiseSet"
            ).getSetTime() + 1800000
            if (now > titaniaTimestamp) {
                if (context.isPlaying()) spawnTitanic(true)
                info.customJson = JsonObject(json)
                info.apply()
            }
        }
    }

    /**
     * Mutates the shared infos to set depth and speed, so the last call decides them for later
     * spawns too. Both vessels are created with skipSpecial and finish off, so no due time is
     * written and no script starts yet.
     */
    fun spawnTitanic(distant: Boolean) {
        val map = vesselInfos
        val icebergInfo = map["Iceberg"] ?: throw IllegalStateException("Required value was null.")
        val titanicInfo = map["Titanic"] ?: throw IllegalStateException("Required value was null.")
        if (distant) {
            // The iceberg sits 0.1 farther than the Titanic at either depth, 1800 or 750.
            icebergInfo.zRange = FloatRange(1800.1f, 1800.1f)
            icebergInfo.speed = 300f
            titanicInfo.zRange = FloatRange(1800f, 1800f)
            titanicInfo.speed = 600f
        } else {
            icebergInfo.zRange = FloatRange(750.1f, 750.1f)
            icebergInfo.speed = 300f
            titanicInfo.zRange = FloatRange(750f, 750f)
            titanicInfo.speed = 600f
        }
        val mode = SpawnMode.OFFSCREEN_INSTANT
        val iceberg = spawnVesselWhenDelayTimeComes("Iceberg", icebergInfo, mode, context.renderer.frameTimer.time, false, false)
            ?: throw IllegalStateException("Required value was null.")
        val titanic = (spawnVesselWhenDelayTimeComes("Titanic", titanicInfo, mode, context.renderer.frameTimer.time, false, false)
            ?: throw IllegalStateException("Required value was null.")) as TitanicVessel
        // The iceberg faces the mirrored direction and must be positioned again after the
        // direction changes. Only then are the pair linked and their scripts started.
        iceberg.direction = DirectionUtil.mirrorDirection(titanic.direction)
        iceberg.positionFor(mode)
        titanic.setIceberg(iceberg)
        // autodispose is turned off for both, so neither is removed on its own.
        iceberg.autodispose = false
        titanic.autodispose = false
        iceberg.startEnterScript()
        titanic.startEnterScript()
    }

    /**
     * Builds the sprite tree download for the ocean landscape. Its start is wired to
     * startServerTask and its finish to finishServerTask, which is the only place spriteTree is
     * set.
     */
    override fun createPreloadTask(): Task2 {
        val assetsUrl = AppdataServer.getLandscapeRootUrl(null) + "/ocean"
        val dirPath = "appdata/landscape/" + "ocean"
        val landscapeId = "ocean"
        val path = "$landscapeId/sprites"
        val fullPath = AppdataServer.buildRelativePathForLandscapeResource(path)
        YoModel.appdataRepo.markFileUsage(fullPath, 604800000)
        return SpriteTreeDownloadTask(landscape, "sprites", 0, assetsUrl, dirPath).also { task ->
            task.setMinLevel(2)
            task.setMaxLevel(12)
            task.onStartSignal.addOnce { startServerTask(task, it) }
            task.setOnFinishCallbackFun {
                finishServerTask(task, it)
            }
        }
    }

    /**
     * Undoes the two subscriptions made in onAttach and empties the container, animals included.
     */
    override fun onDetached() {
        context.renderer.frameTimer.onTick.remove(this::tick30)
        landscape.onPlayChange.remove(this::onLandscapePlayChange)
        clearSprites()
    }

    override fun onDispose() {
        // Guarded because the download may never have succeeded.
        if (::spriteTree.isInitialized) {
            spriteTree.dispose()
        }
    }

    override fun onInit() {
        super.onInit()
        // The decor child is added only when the decor option is enabled.
        if (context.decorOption.isEnabled()) {
            val decor = OceanLifeDecor()
            addChild(decor)
        }
    }

    override fun handleCommand(command: String?): Boolean {
        // Without the sprite tree nothing can be drawn: as onAttach, reported and nothing spawned.
        if (command in arrayOf("titanic", "yellowSubmarine", "q") && !::spriteTree.isInitialized) {
            ErrorReporter.reportError(IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed"))
            return true
        }
        // Unknown commands return false; the three known ones return true even when nothing could
        // be spawned.
        when (command) {
            "titanic" -> spawnTitanic(false)
            "yellowSubmarine" -> spawnYellowSubmarine()
            "q" -> spawnRandomAnimal()
            else -> return false
        }
        return true
    }

    /**
     * Bypasses the special filter but keeps finish, so the enter script starts and a due time is
     * written for the name.
     */
    fun spawnYellowSubmarine() {
        val info = vesselInfos["YellowSubmarine"] ?: throw IllegalStateException("Required value was null.")
        val mode = SpawnMode.OFFSCREEN_INSTANT
        spawnVesselWhenDelayTimeComes("YellowSubmarine", info, mode, context.renderer.frameTimer.time, false, true)
    }

    /**
     * Frame-timer callback that does nothing while not playing. Special vessels stay due forever
     * here, because spawnVesselWhenDelayTimeComes rejects them with its default skipSpecial and
     * writes no new time.
     */
    fun tick30(timeMs: Long) {
        if (!isPlaying()) return
        val timer = context.renderer.frameTimer
        for ((name, info) in vesselInfos) {
            val compareTime = nextSpawnTimes[name] ?: throw IllegalStateException("Required value was null.")
            if (timer.time < compareTime) {
                continue
            }
            // Due vessels enter off screen, and the spawn call itself writes their next due time.
            spawnVesselWhenDelayTimeComes(name, info, SpawnMode.OFFSCREEN_INSTANT, timer.time)
        }
        for ((name, info) in animalInfos) {
            val compareTime = nextSpawnTimes[name] ?: throw IllegalStateException("Required value was null.")
            if (timer.time < compareTime) {
                continue
            }
            // The schedule advances even when wind suppresses the animal. Example: a 120 s delay
            // and a factor of 1.1 give a next spawn 132000 ms later.
            spawnAnimal(name, info)
            val interval = computeAnimalSpeed(name, info).toDouble().toFloat()
            // factor lies in [0.75, 1.25), the same ±25% spread used for vessels.
            val factor = 1f + 2 * (Random.nextFloat() - 0.5f) * 0.25f
            val intervalMulFactor = interval * 1000 * factor
            nextSpawnTimes[name] = timer.time + intervalMulFactor.toLong()
        }
    }

    fun clearSprites() {
        getContainer().removeChildren()
    }

    /**
     * Only the "day" track adds the fixed yacht and container ship, placed without enter scripts.
     */
    fun onTrackChanged(trackId: String) {
        if (trackId == "day") {
            spawnYacht(500f, false)
            spawnContainerShip(2000f, false)
        }
    }

    fun onVesselAdded(vessel: Vessel) {
    }

    /**
     * Seeds vessels as if the scene had been running and returns how many it spawned. Each regular
     * vessel spawns on screen with the probability that one would currently be visible; otherwise
     * its first due time is a random part of its interval.
     */
    fun spawnDueVessels(time: Long): Int {
        var knockedOutVesselsCount = 0
        for ((name, info) in vesselInfos) {
            if (isSpecial(name)) {
                continue
            }
            val visibleTime = Vessel.SpeedCalculator.computeNormalizedSpeed(landscapeView, info)
            val speed = computeSpawnInterval(computeVesselSpeed(name, info), visibleTime)
            // Example: a visible time of 30 s and an interval of 90 s give a chance of 30 / 120 =
            // 0.25.
            val chance = min(visibleTime / (visibleTime + speed), 1.0f)
            val delay = Random.nextFloat()
            if (chance > 1) {
                val count = chance.roundToInt()
                for (i in 0 until count) {
                    spawnVesselWhenDelayTimeComes(name, info, SpawnMode.LANDSCAPE, time)
                    knockedOutVesselsCount++
                }
                continue
            }
            val chance2 = Random.nextFloat()
            if (chance2 < chance) {
                spawnVesselWhenDelayTimeComes(name, info, SpawnMode.LANDSCAPE, time)
                knockedOutVesselsCount++
                continue
            }
            // delay is a uniform fraction, so the first spawn lands anywhere within one interval
            // from time.
            nextSpawnTimes[name] = time + (speed * 1000 * delay).toLong()
        }
        return knockedOutVesselsCount
    }

    /**
     * Adds the fixed yacht and container ship without enter scripts, then pre-runs the dolphin
     * show.
     */
    fun spawnStartingVessels() {
        spawnYacht(500f, false)
        spawnContainerShip(2000f, false)
        runDolphinShow()
    }

    override fun onAttach() {
        // While an ad plays, nothing is scheduled or subscribed, so tick30 never runs for this
        // attach.
        if (AdsState.adPlaying) {
            return
        }
        if (!::spriteTree.isInitialized) {
            ErrorReporter.reportError(IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed"))
            return
        }
        // Every name gets a key before tick30 is hooked, because tick30 throws on a missing entry.
        nextSpawnTimes.putAll(vesselInfos.mapValues { 0L })
        nextSpawnTimes.putAll(animalInfos.mapValues { 0L })
        var knockOutVesselsWeight = 0f
        // Sums, over regular vessels, the fraction of time each would be on screen.
        vesselInfos.forEach { (name, info) ->
            if (isSpecial(name)) return@forEach
            val speed = Vessel.SpeedCalculator.computeNormalizedSpeed(landscapeView, info)
            knockOutVesselsWeight += speed / (speed + computeVesselSpeed(name, info))
        }
        // Equals 0.319 * 7 / sum. Example: a sum of 2.233 gives a mean of 0.319 and a scale of 1;
        // a larger sum shrinks the scale and lengthens intervals.
        scale = 0.319f / (knockOutVesselsWeight / 7)
        val t = Clock.now()
        // Runs after scale is set, since computeSpawnInterval divides by it.
        spawnDueVessels(t)
        updateTitanicTimestamp()
        // The entering yacht is added only while the landscape's openCounter is 2 or less.
        if (landscape.requireInfo().openCounter <= 2) {
            spawnYacht(800f, true)
        }
        // Each animal's first appearance falls at a random point within one of its delays from
        // now.
        animalInfos.forEach { (name, info) ->
            val randomTimeCoeff = computeAnimalSpeed(name, info)
            val factor = Random.nextFloat()
            nextSpawnTimes[name] = (randomTimeCoeff * 1000 * factor).toLong() + t
        }
        context.renderer.frameTimer.onTick.add(this::tick30)
        landscape.onPlayChange.add(this::onLandscapePlayChange)
    }

    /**
     * Places a dolphin at 70% of the viewport width and advances its splash script in 40 steps of
     * 10 ms. The water's override time moves forward in lockstep and the water is rendered at each
     * step, so both start 400 ms into the jump.
     */
    fun runDolphinShow() {
        val info = animalInfos["Dolphin"] as AnimalInfo
        val dolphin = SplashingAnimal(this, "Dolphin", info)
        val a = context.renderer
        val x = Vec2(a.viewportWidth * 0.7f, 0f)
        dolphin.direction = 1
        dolphin.worldZ = 50f
        val global = getContainer().globalToLocal(x, x)
        val x1 = global.components[0]
        dolphin.screenX = x1
        dolphin.jumpHeight = 1.5f
        getContainer().addChild(dolphin)
        val stage = getViewport()
        val delay = 10L
        val count = 400L
        val steps = (count / delay).toInt()
        dolphin.isPlaySimulation = true
        val script = SplashingAnimal.SplashScript(dolphin)
        dolphin.runScript(script)
        val stageTime = Clock.now()
        this.water.setOverrideTime(stageTime)
        repeat(steps) {
            script.advance(delay)
            this.water.setOverrideTime(this.water.getOverrideTime() + delay)
            this.water.render(stage, stage.projectionMatrix)
        }
    }

    /**
     * Picks one of four names uniformly. The wind rule in spawnAnimal can still skip it, and the
     * spawn schedule is left untouched.
     */
    fun spawnRandomAnimal() {
        val animalList = arrayOf("Dolphin", "KillerWhale", "WhaleTail", "WhaleProfile")
        val name = animalList[Random.nextInt(animalList.size)]
        val info = animalInfos[name] ?: throw IllegalStateException("Required value was null.")
        spawnAnimal(name, info)
    }

    companion object {
        /**
         * Shared by every instance through the companion object. spawnTitanic and the speedboat
         * branch write into these entries, so changes persist across spawns and instances.
         */
        private val vesselInfos = hashMapOf(
            "Speedboat1" to FastSpeedboatInfo(9, -0.1f),
            "Speedboat2" to SpeedboatInfo(15, -0.1f),
            "Speedboat3" to SpeedboatInfo(12, -0.1f),
            "Speedboat4" to FastSpeedboatInfo(8, -0.1f),
            "Speedboat5" to SpeedboatInfo(12, -0.03f),
            "Speedboat6" to SpeedboatInfo(14, -0.2f),
            "Speedboat7" to FastSpeedboatInfo(9, -0.1f),
            "Speedboat8" to SpeedboatInfo(15, -0.15f),
            "Speedboat9" to FastSpeedboatInfo(9, -0.15f),
            "Yacht1" to YachtInfo(14, -0.02f),
            "Yacht2" to YachtInfo(15, -0.05f),
            "Yacht3" to YachtInfo(10, -0.06f),
            "Yacht4" to YachtInfo(15, -0.05f),
            "Yacht5" to YachtInfo(14, -0.09f),
            "Yacht6" to YachtInfo(14, 0f),
            "Yacht7" to YachtInfo(14, -0.02f),
            "SailingShip1" to YachtInfo(38, -0.05f),
            "SailingShip2" to YachtInfo(35, -0.05f),
            "PirateShip1" to VesselInfo(10200f, 24f, FloatRange(400f, 1000f), 0f, 35, 0, -0.05f),
            "Boat1" to BoatInfo(240f, 60f, 18, -0.05f),
            "Boat2" to BoatInfo(240f, 62f, 19, -0.05f),
            "Boat3" to BoatInfo(240f, 64f, 20, -0.05f),
            "Tugboat1" to BoatInfo(240f, 64f, 23, -0f),
            "YellowSubmarine" to VesselInfo(0f, 150f, FloatRange(200f, 200f), 0f, 16, 50, -0.2f),
            "Carrier1" to CarrierInfo(360f, 100f, 100, -0.03f),
            "Carrier2" to CarrierInfo(360f, 100f, 100, -0.01f),
            "Carrier3" to CarrierInfo(360f, 100f, 100, -0.02f),
            "Carrier4" to CarrierInfo(360f, 100f, 100, -0.15f),
            "Carrier5" to CarrierInfo(360f, -100f, 100, -0.13f),
            "Carrier6" to CarrierInfo(360f, 100f, 100, -0.14f),
            "Carrier7" to CarrierInfo(360f, 100f, 100, -0.02f),
            "Carrier8" to CarrierInfo(360f, 100f, 100, -0.06f),
            "ContainerShip1" to CarrierInfo(360f, 100f, 100),
            "ContainerShip2" to CarrierInfo(360f, 100f, 85),
            "ContainerShip3" to CarrierInfo(360f, 100f, 80, -0.01f),
            "MotorVessel" to CarrierInfo(360f, 100f, 100),
            "Titanic" to VesselInfo(900f, 720f, FloatRange(750f, 750f), 0f, 150, 10000, -0.18f),
            "Iceberg" to VesselInfo(900f, 360f, FloatRange(750.1f, 750.1f), 0f, 50, 10000, 0f),
            "Ferry1" to CarrierInfo(360f, 100f, 75, -0.06f),
            "Ferry2" to CarrierInfo(360f, 100f, 85, -0.12f),
            "WarShip1" to WarShipInfo(45, 450f, -0.16f),
            "WarShip2" to WarShipInfo(55, 350f, -0.16f),
            "WarShip3" to WarShipInfo(65, 300f, -0.16f),
            "WarShip4" to WarShipInfo(85, 250f, -0.16f),
            "Submarine1" to WarShipInfo(85, 300f, -0.2f)
        )

        private val animalInfos = HashMap<String, AnimalInfo>().apply {
            put("Dolphin", AnimalInfo(120f, FloatRange(50f, 300f), 6, 0.75f, 1f, 1.8f, FloatRange(0.5f, 1.6f), 0.6f, 1f))
            put("KillerWhale", AnimalInfo(360f, FloatRange(50f, 300f), 8, 0.8f, 1f, 1.8f, FloatRange(0.3f, 1.2f), 0.5f, 1.75f))
            put("WhaleTail", AnimalInfo(720f, FloatRange(50f, 300f), 8, 2f, 0f, 0.5f, FloatRange(0.7f, 1f), 1f, 0.5f))
            put("WhaleProfile", AnimalInfo(960f, FloatRange(50f, 300f), 20, 2.5f, -0.5f, -1.5f, FloatRange(0.8f, 1.1f), 1f, -2.6f))
        }

        /**
         * Prefix tests ignore case, so any name starting with Yacht, Sailing or Pirate counts as
         * sailing.
         */
        private fun isSailing(name: String): Boolean {
            return name.startsWith("Yacht", true) || name.startsWith("Sailing", true) || name.startsWith("Pirate", true)
        }

        // Vessels that are spawned on their own schedule, not by the regular timer
        private fun isSpecial(name: String): Boolean {
            // Through isWarShip this also covers every WarShip name and Submarine1.
            return name == "Titanic" || name == "Iceberg" || name == "YellowSubmarine" || isWarShip(name)
        }

        private fun isSpeedboat(name: String): Boolean {
            return name.startsWith("Speedboat", true)
        }

        private fun isWarShip(name: String): Boolean {
            return name.startsWith("WarShip", true) || name == "Submarine1"
        }

        /**
         * Carrier presets fix the z range at 1500–4400 and the other unnamed arguments; only
         * interval, speed, size and yOffset vary, with yOffset defaulting to 0.
         */
        class CarrierInfo(interval: Float, speed: Float, size: Int, yOffset: Float = 0f) :
            VesselInfo(interval, speed, FloatRange(1500f, 4400f), -0.6f, size, 10000, yOffset)

        class BoatInfo(interval: Float, speed: Float, size: Int, yOffset: Float) :
            VesselInfo(interval, speed, FloatRange(400f, 1000f), 0f, size, 50, yOffset)

        /**
         * Plain speedboats keep speed 150 and fast ones 300 only until their first spawn rewrites
         * the speed to 240–360.
         */
        class SpeedboatInfo(size: Int, yOffset: Float) :
            VesselInfo(60f, 150f, FloatRange(300f, 500f), -0.5f, size, 0, yOffset)

        class YachtInfo(size: Int, yOffset: Float) :
            VesselInfo(360f, 24f, FloatRange(400f, 1000f), 0f, size, 0, yOffset)

        class FastSpeedboatInfo(size: Int, yOffset: Float) :
            VesselInfo(60f, 300f, FloatRange(150f, 500f), -0.5f, size, 0, yOffset)

        /**
         * War ships have a zero interval and a caller-chosen speed, and are never scheduled by the
         * timer.
         */
        class WarShipInfo(size: Int, speed: Float, yOffset: Float) :
            VesselInfo(0f, speed, FloatRange(400f, 750f), 0f, size, 99, yOffset)
    }
}
