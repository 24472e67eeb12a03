/*
 * Schedules the village storks. The nest and two StorkActor instances are driven by three
 * countdown timers that the renderer's tick feeds. A timer at zero is off. When a running timer
 * reaches zero, tick starts the matching script, unless that stork is busy, it is night or stormy,
 * or, for the idle run, the nest is inactive; in those cases the timers are drawn again. Callbacks
 * draw new timers only after a run that was not interrupted. onStart creates the storks and arms
 * the timers, and onRemoveFromStage unhooks tick.
 */
package village.stork

import app.cache.NameHasher
import land.LandscapePart
import app.random.RandomSource
import script2.Script
import app.season.SeasonMap
import time.TimeUtils
import app.util.AdsState
import app.village.VillageArena
import app.village.VillageLandscape
import rs.core.p
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayUtil

class StorksPart : LandscapePart() {
	lateinit var nest: NestActor
	lateinit var father: StorkActor
	lateinit var mother: StorkActor
	/**
	 * Each timer holds the time left; tick decrements only timers that are not zero.
	 */
	private var fatherIdleTimer: Long = 0
	private var fatherFlyTimer: Long = 0
	private var motherTimer: Long = 0
	
	private fun onFatherIdleDone(script: Script) {
		// An interrupted run returns here, so the fired timer stays at zero.
		if (script.isInterrupted) return
		resetTimers()
	}
	
	private fun onFatherFlyDone(script: Script) {
		if (script.isInterrupted) return
		resetTimers()
	}
	
	private fun onMotherDone(script: Script) {
		if (script.isInterrupted) return
		randomizeMotherTimer()
	}
	
	/**
	 * From a third into spring until a third into autumn.
	 */
	private val isNestSeason: Boolean
		get() {
			val seasonMap: SeasonMap = seasonData ?: return false
			val season: String = getLandscape().getContext().getSeasonContext().getSeasonName()
			val time: Long = getTimeModel().getDate().getTimeMs()
			val springStart: Long? = seasonMap.getTimeAt("spring", 1 / 3f)
			val autumnEnd: Long? = seasonMap.getTimeAt("autumn", 1 / 3f)
			// A season point that cannot be found makes its case false instead of failing; summer
			// needs no date check.
			return season == "spring" && springStart != null && TimeUtils.compareDates(time, springStart, false) > 0
					|| season == "summer"
					|| season == "autumn" && autumnEnd != null && TimeUtils.compareDates(time, autumnEnd, false) < 0
		}
	
	private val seasonData: SeasonMap?
		get() {
			return getLandscape().getContext().getLocationModel().getSeasonInfo().getSeasonMap()
		}
	
	/**
	 * Spring and the first two thirds of summer.
	 */
	private val isNestActive: Boolean
		get() {
			val seasonMap: SeasonMap = seasonData ?: return false
			val currentTime: Long = getTimeModel().getDate().getTimeMs()
			val summerEnd: Long? = seasonMap.getTimeAt("summer", 2 / 3f)
			val season: String = getLandscape().getContext().getSeasonContext().getSeasonName()
			// Spring counts as active without a date check; summer with no two-thirds point counts
			// as inactive.
			return season == "spring" || season == "summer" && summerEnd != null && TimeUtils.compareDates(
				currentTime,
				summerEnd,
				false
			) < 0
		}
	
	private val isNight: Boolean
		get() {
			val clockTime: Long = getTimeModel().clock.currentMs()
			// Hours from 23 onward and up to 6 inclusive count as night, and so does stormy
			// weather.
			return TimeUtils.getHour(clockTime) >= 23 || TimeUtils.getHour(clockTime) <= 6L || getTimeModel().weather.isStormy()
		}
	
	val villageLandscape: VillageArena
		get() {
			return (getLandscape() as VillageLandscape).arena2
		}
	
	private fun resetTimers() {
		// Outside the active period the idle timer is not re-armed and keeps its current value.
		if (isNestActive) {
			randomizeFatherIdle()
		}
		randomizeFlyTimers()
	}
	
	private fun randomizeFatherIdle() {
		// A random float is scaled by 300000; for example, 0.5 gives 150000.
		fatherIdleTimer = (RandomSource.nextFloat() * 5 * 60000L).toLong()
	}
	
	private fun randomizeFlyTimers() {
		val random = RandomSource
		fatherFlyTimer = (random.nextFloat() * 15 * 60000L).toLong()
		if (isNestActive) {
			// While the nest is active, the first draw (scaled by 900000) is replaced by one
			// scaled by 300000, so flights come sooner.
			fatherFlyTimer = (random.nextFloat() * 5 * 60000L).toLong()
		}
	}
	
	private fun randomizeMotherTimer() {
		motherTimer = (RandomSource.nextFloat() * 5 * 60000L).toLong()
	}
	
	private fun tick(timespan: Long) {
		// Example: a timer of 1000 with ticks of 400 goes 600, 200, -200, fires on the third tick
		// and is set back to zero.
		if (fatherIdleTimer != 0L) {
			fatherIdleTimer -= timespan
			if (fatherIdleTimer <= 0) {
				fatherIdleTimer = 0
				// The early return also skips the fly and mother timers for this tick.
				if (father.script != null || isNight || !isNestActive) {
					resetTimers()
					return
				}
				father.runScriptLoaded(FatherIdleScript(this)) { script: Script -> this.onFatherIdleDone(script) }
			}
		}
		if (fatherFlyTimer != 0L) {
			fatherFlyTimer -= timespan
			if (fatherFlyTimer <= 0) {
				fatherFlyTimer = 0
				if (father.script != null || isNight) {
					resetTimers()
					return
				}
				val random = RandomSource
				// A draw below 0.8 means a flight from home; while the nest is active, only a draw
				// below 0.1 does.
				var fromHome: Boolean = (random.nextFloat() < 0.8f)
				if (isNestActive) {
					fromHome = (random.nextFloat() < 0.1f)
				}
				father.runScriptLoaded(RecentItemSource(fromHome)) { script: Script -> this.onFatherFlyDone(script) }
			}
		}
		if (motherTimer != 0L) {
			motherTimer -= timespan
			if (motherTimer <= 0) {
				motherTimer = 0
				// Only the mother timer is drawn again here; the father's timers are left
				// untouched.
				if (mother.script != null || isNight) {
					randomizeMotherTimer()
					return
				}
				mother.runScriptLoaded(MotherLife(this)) { script: Script -> this.onMotherDone(script) }
			}
		}
	}
	
	override fun createLoadTask(): Task2 {
		// Only the nest's load task is returned, because the storks do not exist until onStart.
		return nest.createLoadTask()
	}
	
	override fun onRemoveFromStage() {
		getStageModel().getRenderer().ticker.onTick.remove(::tick)
		stage.removeChild(nest)
		// onStart creates a fresh pair of storks, so the current pair leaves the stage for good.
		stage.removeChild(father)
		stage.removeChild(mother)
		listOf(father, mother).filter { !it.isDisposed }.forEach { it.dispose() }
	}
	
	override fun onDispose() {
		p("StorksPart.dispose()")
		if (!nest.isDisposed) nest.dispose()
		// The storks go with it: one whose skeleton loads later starts no script on the gone arena.
		if (this::father.isInitialized) listOf(father, mother).filter { !it.isDisposed }.forEach { it.dispose() }
	}
	
	override fun onInit() {
		p("StorksPart.doInit()")
		nest = NestActor(this)
	}
	
	fun createShowAllTask(): Task2 {
		// onStart must have created father and mother first, or these lateinit reads throw.
		val result = LoadTask()
		result.addOrNot(nest.createLoadTask())
		result.addOrNot(father.createLoadTask())
		result.addOrNot(mother.createLoadTask())
		return result
	}
	
	fun showAll() {
		DisplayUtil.nestChild(stage, nest, true)
		nest.activate()
		nest.isVisible = true
		nest.setWorldPosition(NestActor.nestPosition)
		nest.setAnimationFrame("feed", 28)
		father.activate()
		father.isVisible = true
		father.setWorldPosition(FatherIdleScript.fatherPosition)
		father.setAnimationFrame("feed", 28)
		mother.activate()
		mother.isVisible = true
		mother.direction = 1
		mother.setWorldPosition(MotherLife.startPosition)
		mother.setAnimationFrame("mother/after_fly_in", 23)
	}
	
	override fun onStart() {
		require(!nest.isDisposed)
		stage.addChild(nest)
		father = StorkActor(villageLandscape)
		stage.addChild(father)
		mother = StorkActor(villageLandscape)
		// The mother is drawn at 0.8 of the shared stork scale, the same factor MotherLife applies
		// to her offsets.
		mother.scale = mother.scale * 0.8f
		stage.addChild(mother)
		val adsState = AdsState
		// The nest and the mother start only while the nest is active and the ad checks pass; the
		// timers below depend only on the season.
		if (!adsState.getAdStateView().isFree() && isNestActive && !AdsState.adPlaying && !AdsState.adsPaused) {
			nest.start()
			randomizeMotherTimer()
		}
		if (!adsState.getAdStateView().isFree() && !AdsState.adPlaying && !AdsState.adsPaused) {
			if (isNestSeason || this.isNestActive) {
				resetTimers()
			}
		}
		// The tick hook is always added; timers that stay at zero simply do nothing.
		getStageModel().getRenderer().ticker.onTick.add(::tick)
	}
	
	companion object {
		private val idleAnimations: Array<String> = NameHasher.names("idle_", 4, 1)
	}
}
