/*
 * Shows animals that walk across the screen and loads the animation sources they need. doInit
 * builds two atlas load tasks. loadHorseSource turns a finished atlas into a cached source for
 * role 0 or 1. start copies the cached sources into sourcesByRole, and if role 0 has no source it
 * arms preloadTimer so that one randomly chosen role is loaded later through sourceReadyCallback.
 * updateTimers decides whether ignitionTimer should run, and each of its ticks adds one
 * WalkingHorsePart through createHorsePart. Seasons other than winter allow animals, while winter
 * removes every part.
 */
package app.horse

import app.util.AdsState
import app.thunder.ContextDelta as Delta
import report.ErrorReporter
import app.horse2.HorseActor
import app.landscape4.BaseScreen
import app.track.MovieClipVectorSource
import config.FeatureFlags
import app.random.RandomUtil
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.severe
import rs.core.task.GroupTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureScale
import app.time.Timer

open class WalkingHorsesPart(path: String?, name: String? = null) : BaseScreen(path, name) {
    @JvmField
    var worldScale = 1f
    /**
     * Must be assigned and non-empty before any part is created, because createHorsePart picks a
     * random index and reads areas[0] and areas[1].
     */
    lateinit var areas: ArrayList<HorseArea>
    /**
     * Only grows. Once one Marfa exists, marfaCount == 1 blocks further role-1 picks while role 0
     * has a source.
     */
    private var marfaCount = 0
    /**
     * Only grows. The value 2 marks the second role-0 animal, which gets a different name and
     * colour.
     */
    private var millieCount = 0

    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<MovieClipVectorSource?>
    private lateinit var rolesLoadedTask: GroupTask

    /**
     * For lazy load.
     */
    private var sourcesByRole = arrayOfNulls<MovieClipVectorSource>(2)

    /**
     * Role whose source is to be preloaded, -1 if none.
     */
    private var roleToPreload = -1
    /**
     * Counts rolesLoadedCallback calls; the group task finishes on the second one.
     */
    private var loadedCount = 0

    init {
        distance = 1000f
    }

    /**
     * Invokes the callback with null when the atlas is null. Otherwise it builds and caches the
     * source for the role and then passes it on.
     */
    private fun whenAtlasLoaded(roleIndex: Int, task: TextureAtlasLoadTask, callback: MovieClipVectorSource.Listener) {
        task.requestAtlas(object: TextureAtlasLoadTask.LoadCallback {
            override fun onLoaded(atlas: TextureAtlas?) {
                if (atlas == null) {
                    callback.onDisposed(null)
                    return
                }
                horseSources[roleIndex] = HorseActor.createSource(roleIndex, atlas)
                callback.onDisposed(horseSources[roleIndex])
            }
        })
    }

    /**
     * Debug path bound to the "q" key in handleKey.
     */
    private fun stepHorsePart() {
        val part = createHorsePart()
        part.setupDebug()
        part.startDebug()
    }

    private fun stepHorseOnLoad() {
        val part = createHorsePart()
        part.startWalking()
    }

    /**
     * In winter every part is removed, and the updateTimers call that follows then stops
     * ignitionTimer because isNotWinter is false.
     */
    private fun updateRoles() {
        if (!this.isNotWinter()) {
            // remove horse(s) from stage
            this.removeHorseParts()
        }

        this.updateTimers()
    }

    /**
     * The target population is 1, or 2 when role 0 has a source and there is more than one area or
     * the single area has start != end. Example: role 0 loaded, one area with equal start and end,
     * one child present, so isAdding is false and the timer stops.
     */
    private fun updateTimers() {
        var isAdding = true
        var count = 1
        if (sourcesByRole[0] != null) {
            if (areas.size != 1) {
                count = 2
            } else {
                if (areas[0].start != areas[0].end) {
                    count = 2
                }
            }
        }

        if (!this.isEnabled || !this.hasSources() || !this.isNotWinter() || children.size >= count) {
            isAdding = false
        }

        // Returns when the timer already matches, so a running countdown is not restarted and its
        // delay is not rolled again.
        if (isAdding == ignitionTimer.isRunning()) return
        if (!isAdding) {
            ignitionTimer.stop()
        } else {
            val delay: Long = if (children.size > 0) {
                // wait 10 to 60 sec between horses
                (RandomUtil.lerp(10f, 60f) * 1000).toLong()
            } else {
                1000L
            }
            // In debug mode the timer is never armed, so later calls reach this branch again.
            if (!AdsState.debugEnabled) {
                ignitionTimer.setDelay(delay)
                ignitionTimer.reset()
                ignitionTimer.start()
            }
        }
    }

    /**
     * The area comes from a random index. When it equals the first child's area and more than one
     * area exists, index 1 or 0 is used instead. Example: three areas, index 2 drawn and equal to
     * the previous area, so areas[0] is used.
     */
    private fun createHorsePart(): WalkingHorsePart {
        var prevArea: HorseArea? = null
        if (children.size != 0) {
            prevArea = (children[0] as WalkingHorsePart).area
        }
        val areaIndex: Int = RandomUtil.randomInt(0, areas.size - 1)

        var area: HorseArea = areas.get(areaIndex)
        if (prevArea != null && area === prevArea && areas.size > 1) {
            val altIndex: Int = if (areaIndex == 0) 1 else 0
            area = areas.get(altIndex)
        }

        // choose what to add
        val isSecondSourceReady = sourcesByRole[1] != null
        val canAddMarfa = isSecondSourceReady && (marfaCount != 1)
        var role: Int
        val isFirstSourceReady = sourcesByRole[0] != null
        if (isFirstSourceReady) {
            role = 0;
        } else {
            role = 1
        }
        // Role 0 wins on a coin flip of at least 0.5 or when Marfa is blocked. Whenever role 0 has
        // no source, role 1 is chosen, and addHorsePart then requires sourcesByRole[1].
        if (isFirstSourceReady && (RandomSource.Default.nextFloat() >= 0.5f || !canAddMarfa)) {
            millieCount++;
            role = 0;
        } else {
            marfaCount++;
            role = 1;
        }
        // addHorsePart names the part from children.size + 1 before addChild, so the first part is
        // "horse1".
        val part: WalkingHorsePart = addHorsePart(role, area);
        addChild(part);
        var color = 0xffffff;
        when(role) {
            0 -> {
            part.name = "Millie";
            if (millieCount == 2) {
                part.name = "Franky";
                color = 0xe5e4e4;
            }
            // A 5% roll overrides the Franky name and colour.
            if (RandomSource.Default.nextFloat() < 0.05f) {
                part.name = "Oilly";
                color = 0x555555 // oilly is grey
            }
            val weather = this.landscape.context.weather;
            // Rain is checked last, so it overrides both Franky and Oilly.
            if (weather.isRaining()) {
                part.name = "Billy";
                color = if (millieCount == 2) {
                    part.name = "Washy"
                    0xEDBE8A
                } else {
                    0xBF9260
                }
            }
        }
            1 -> {
            part.name = "Marfa"
        } }
        part.color = color
        return part
    }
    private fun isNotWinter(): Boolean = landscape.seasonState.seasonId != "winter"

    private fun hasSources(): Boolean = (sourcesByRole[0] != null) || (sourcesByRole[1] != null)

    /**
     * Screens reporting dpi of 240 or more request scale index 3, and others keep the default of
     * -1. Slot 0 loads the horse atlas and slot 1 the cow atlas.
     */
    private fun createAtlasTasks() {
        var targetScaleIndex = -1 // use default

        val masterScale: Int = FeatureFlags.dpi()
        if (masterScale >= 240) targetScaleIndex = 3

        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)

        horseAtlasTasks[0] = TextureAtlasLoadTask(
                this.getAtlasPath(),
                "landscape/share/animal/horse",
                2
        )
        horseAtlasTasks[0]?.targetScaleIndex = targetScaleIndex

        horseAtlasTasks[1] = TextureAtlasLoadTask(
                this.getAtlasPath(),
                "landscape/share/animal/cow",
                2
        )
        horseAtlasTasks[1]?.targetScaleIndex = targetScaleIndex
    }

    /**
     * Starts exactly one walking part, since n is 1.
     */
    private fun initHorse() {
        val n = 1
        if (sourcesByRole[0] != null) {
            areas.size
        }
        for (i in 0..n - 1) {
            createHorsePart().startWalking()
        }
    }

    /**
     * Removes from the end and releases the source of each part's role. The loop ends only if
     * destroy detaches the part from children. With no sources it returns and leaves children in
     * place.
     */
    private fun removeHorseParts() {
        if (!this.hasSources()) return

        while (children.size != 0) {
            val lastChild = children[children.size - 1] as WalkingHorsePart
            val roleIndex = lastChild.actor.role
            checkNotNull(sourcesByRole[roleIndex]).release()
            lastChild.destroy()
        }
    }

    /**
     * A cached source is answered at once, and a finished task goes straight to the atlas request.
     * Otherwise a one-shot finish listener removes itself, then requests the atlas, and the task
     * is started if idle. A null task slot returns without ever calling back.
     */
    fun loadHorseSource(roleIndex: Int, callback: MovieClipVectorSource.Listener) {
        if (horseSources[roleIndex] != null) {
            callback.onDisposed(horseSources[roleIndex])
            return
        }

        val task = horseAtlasTasks[roleIndex] ?: return
        if (task.isFinished) {
            whenAtlasLoaded(roleIndex, task, callback)
            return
        }

        task.onFinishSignal.add(object: ChangeListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                task.onFinishSignal.remove(this)
                whenAtlasLoaded(roleIndex, task, callback)
            }
        })
        if (!task.isRunning) {
            task.start()
        }
    }

    /**
     * Returns null, meaning nothing to wait for, unless AdsState is in debug or paused.
     * rolesLoadedTask is assigned before loading because cached sources call back synchronously.
     */
    override fun createPreloadTask(): Task2? {
        if (!AdsState.debugEnabled && !AdsState.adsPaused) {
            return null
        }
        rolesLoadedTask = GroupTask()
        loadHorseSource(0, rolesLoadedCallback)
        loadHorseSource(1, rolesLoadedCallback)

        return rolesLoadedTask
    }

    /**
     * Listeners are detached and timers stopped so no tick reaches a disposed screen.
     */
    override fun dispose() {
        this.removeHorseParts()

        this.preloadTimer.onTick.remove(ignitePreloadListener)
        this.preloadTimer.stop()
        this.ignitionTimer.onTick.remove(this.preloadDoneListener)
        this.ignitionTimer.stop()
        super.dispose()
    }

    /**
     * Each unfinished task is cancelled, and each successful one has its atlas texture disposed
     * before the cached sources are disposed.
     */
    override fun disposeTasks() {
        var atlasTask: TextureAtlasLoadTask? = horseAtlasTasks[0]
        if (atlasTask != null) {
            if (!atlasTask.isFinished) {
                atlasTask.cancel()
            }
            if (atlasTask.isSuccess()) {
                atlasTask.requireAtlas().disposeTexture()
            }
        }
        atlasTask = horseAtlasTasks[1]
        if (atlasTask != null) {
            if (!atlasTask.isFinished) {
                atlasTask.cancel()
            }
            if (atlasTask.isSuccess()) {
                atlasTask.requireAtlas().disposeTexture()
            }
        }
        this.horseSources[0]?.dispose()
        this.horseSources[1]?.dispose()
    }

    /**
     * Must run before loadHorseSource, which reads horseAtlasTasks.
     */
    override fun doInit() {
        this.createAtlasTasks()
    }


    /**
     * Only full or season changes can add or remove animals.
     */
    override fun onUpdate(delta: Delta) {
        if (!this.hasSources()) return
        if (delta.all || delta.season) {
            this.updateRoles()
        }
    }

    /**
     * The timer follows the active flag, then updateTimers re-checks whether it should really run.
     */
    override fun setActive(active: Boolean) {
        super.setActive(active)
        this.ignitionTimer.setRunning(active)
        if (active) {
            this.updateTimers()
        }
    }

    override fun handleKey(keyPressed: String): Boolean {
        if ("q" == keyPressed) {
            this.stepHorsePart()
            return true
        }

        return false
    }

    /**
     * Add horse part at given area.
     */
    fun addHorsePart(roleIndex: Int, area: HorseArea): WalkingHorsePart {
        if (!this.hasSources()) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }

        val source = checkNotNull(sourcesByRole[roleIndex])
        val skin = source.createClips()
        val horsePart = WalkingHorsePart(this, area, roleIndex, skin, "horse${children.size + 1}")
        horsePart.distance = distance
        val clip = skin[0]
        // detect that atlas is scaled down
        val f = clip.frames[0]
        val scaleIndex = f.texture.scaleIndex
        // Scale index -1 gives 1, so the horse scale equals worldScale. Otherwise the ratio to
        // scale index 1 undoes the atlas scaling.
        var atlasScale = if (scaleIndex == -1) 1f else TextureScale.getScale(scaleIndex) / TextureScale.getScale(1)
        val actor = horsePart.actor
        horsePart.setHorseScale(worldScale / atlasScale)
        // World Y is area.y multiplied by pixelScale.
        val verticalScale: Float = pixelScale
        actor.setWorldY(area.y * verticalScale)
        area.onHorseAdded()

        return horsePart
    }

    /**
     * Counts loaded roles and finishes the load task when both are done.
     */
    private val rolesLoadedCallback: MovieClipVectorSource.Listener = object: MovieClipVectorSource.Listener {
        // Counts every call, including those with a null source, so a failed load still finishes
        // the group.
        override fun onDisposed(source: MovieClipVectorSource?) {
            loadedCount++
            if (loadedCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    /**
     * Null until loadHorseSource has built the source for that index.
     */
    fun getSource(index: Int): MovieClipVectorSource? {
        return horseSources[index]
    }

    /**
     * Rechecks the population so a replacement can be scheduled.
     */
    fun removeHorsePart(part: WalkingHorsePart) {
        part.destroy()
        this.updateTimers()
    }

    override fun start() {
        super.start()
        val roleToAdd: Int

        // Even chance for role 0 or 1. This role is loaded lazily only when role 0 has no cached
        // source.
        roleToAdd = if (RandomSource.Default.nextFloat() < 0.5f) 0 else 1

        // sourcesByRole is what creation reads, and horseSources is only the cache.
        sourcesByRole[0] = this.getSource(0)
        sourcesByRole[1] = this.getSource(1)
        if (sourcesByRole[0] == null) {
            // lazy load the source
            if (roleToAdd == -1) ErrorReporter.report(
                    IllegalStateException("role is -1")
            )
            roleToPreload = roleToAdd
            preloadTimer.onTick.add(ignitePreloadListener)
            preloadTimer.start()
        }

        // Adds the first animal at once when sources exist, instead of waiting for the timer.
        if (this.isNotWinter() && this.hasSources() && !AdsState.debugEnabled) {
            // source is ready
            this.initHorse()
        }
        this.ignitionTimer.onTick.add(this.preloadDoneListener)
        this.updateTimers()
    }

    /**
     * Timer to schedule next horse start.
     */
    private val ignitionTimer: Timer = Timer((1000).toLong(), 1)

    /**
     * Each ignitionTimer tick adds one walking part and schedules the next.
     */
    private val preloadDoneListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            if (AdsState.debugEnabled) return
            stepHorseOnLoad()
            updateTimers()
        }
    }

    /**
     * On preloadTimer tick, loads the chosen role, which reports back to sourceReadyCallback.
     */
    private val ignitePreloadListener: ChangeListener<Timer> = object: ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            if (roleToPreload == -1)
            {
                severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            loadHorseSource(roleToPreload, sourceReadyCallback)
        }
    }

    /**
     * Timer to start preloading the source of the chosen role.
     */
    private val preloadTimer: Timer = Timer((1000).toLong(), 1)

    /**
     * Ignores results after stop or on failure. Otherwise it publishes the source to sourcesByRole
     * and clears roleToPreload so a repeated tick is reported and skipped.
     */
    private val sourceReadyCallback = object: MovieClipVectorSource.Listener {
        override fun onDisposed(source: MovieClipVectorSource?) {
            if (!isStarted || source == null) return
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            sourcesByRole[roleToPreload] = source
            roleToPreload = -1
            if (this@WalkingHorsesPart.isNotWinter()) {
                this@WalkingHorsesPart.updateTimers()
            }
        }
    }

    companion object
}
