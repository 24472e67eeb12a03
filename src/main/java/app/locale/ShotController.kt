/*
 * Stages preset scenes for store screenshots and can step through every locale in LocalizedCities,
 * saving one image per locale. loadShot checks an id, sets the clock and loads current and
 * forecast weather JSON, then calls applySettings, which calls takeShot. takeShot runs two
 * subtasks side by side, one loading the locale and applying a city name and one loading the
 * landscape through loadLandscape, runAfterLoad and loadLandscapeAndRun, and fires its callback
 * when both are done. In a batch run, stepShots, takeScreenshot, setShotPath, saveToFile and
 * advanceStep form a loop guarded by busy and kept going by restarting. The pending flags record
 * which visual effects must be undone before the next shot.
 */
package app.locale

import app.geometry.Vec2
import app.store.CoreModel
import app.task2.AppWindow
import app.task2.HostWindowBase
import app.util.BuildFlags
import callback.Callback2
import app.util.Clock
import config.FeatureFlags
import i18n.Localizer
import time.TimeUtils
import rs.core.event.ChangeListener
import java.io.File
import rs.core.file.StoragePaths
import rs.core.json.JsonTask as JsonDiskLoadTask
import rs.core.task.LoadTask
import rs.core.task.SubTask
import rs.lib.mp.ui.MenuItem
import rs.lib.mp.ui.ProgressDialog
import rs.lib.mp.ui.SelectionMenu
import yo.lib.mp.model.debug.DebugWeatherUtil

/**
 * Holds the shot state shared by the menu, single-shot and batch paths; many steps are queued onto
 * Clock.threadController() or window.glThreadController instead of running inline.
 */
class ShotController(private val window: AppWindow) {
    /**
     * Relative path of the next screenshot under StoragePaths.root, set by setShotPath just before
     * saveToFile reads it.
     */
    private var shotPath: String? = null
    /**
     * Set by showProgress and required to be non-null when the export task finishes.
     */
    private var progressDialog: ProgressDialog? = null
	/**
	 * Built on the first showMenu call and reused afterwards.
	 */
	private var menu: SelectionMenu? = null
	/**
	 * Pending flags mark effects that a shot switched on, so clearPending undoes only those before
	 * the next shot or a reset.
	 */
	private var overlayPending = false
    private var sunBeamPending = false
    private var glowPending = false
	// play state before opening menu
    private var playWasOn = false

	/**
	 * Index into LocalizedCities.locales; wraps to 0 after the last locale.
	 */
	private var stepIndex = 0
	/**
	 * True from stepShots until advanceStep; a stepShots call made while it is set is skipped with
	 * a toast.
	 */
	private var busy = false
    /**
     * While true, advanceStep starts the next locale's shot; set by startShotsProcess and cleared
     * when stepIndex wraps.
     */
    private var restarting = false

	/**
	 * Built lazily on first use; loadShot builds its own fresh map, and both come from
	 * buildShotSpecs with the same keys for a given BuildFlags.newYear.
	 */
	private val specs: Map<String, ShotSpec> by lazy { buildShotSpecs() }
	/**
	 * Key of the shot now shown; it is empty until loadShot runs, in which case takeShot finds no
	 * spec.
	 */
	private var currentId = ""

    private class ShotSpec {
        var stateName: String? = null
        var forecastName: String? = null
        var startTime = 0L
        var dawnTime = 0L
        var endTime = 0L
        var fadeTime = 0L
        var showForecast = false
        var showCurrent = false
		var landscapeId : String? = null
		var city : String? = null
    }

	/**
	 * Loads the landscape for path, and every branch ends in runAfterLoad with callback. A path
	 * equal to the shown landscape's id, a null path, or a null task from glAtomicSelectLandscape
	 * skip the load; otherwise runAfterLoad waits for the task to finish.
	 */
	private fun loadLandscape(path: String?, callback: Callback2) {
		if (path == window.glView.screen.landscape.requireInfo().id) {
			runAfterLoad(callback)
			return
		}
		if (path != null) {
			var landscapeUrl: String = path
	        if (PHOTO_LANDSCAPE == path)
	        {
	            val entry = LocalizedCities.locales[stepIndex]
	            val code = entry.shotIds[currentId]
	            val id = code ?: "640"
	            val landscapeHost = "landscape." + CoreModel.instance.getCurrentHost()
	            landscapeUrl = "http://" + landscapeHost + "/l/" + id
	        }
	        val landscapeLoadTask = this.window.glAtomicSelectLandscape(landscapeUrl, true)
	        if (landscapeLoadTask != null)
	        {
	            landscapeLoadTask.onFinishSignal.add(object: ChangeListener<Any> {
	                override fun onEvent(e: Any) {
	                    val session = window.glView.waitScreenController
	                    // If the wait screen is still busy, ShotLoadListener defers runAfterLoad
	                    // until that screen signals finish.
	                    if (session.isBusy()) {
	                        session.onFinishSignal.add(ShotLoadListener(this@ShotController, callback))
	                        return
	                    }
	                    runAfterLoad(callback)
	                }
	            })
	            return
	        }
		}
        runAfterLoad(callback)
    }

	/**
	 * Loads locale i and the spec's landscape side by side as two SubTasks of one LoadTask;
	 * callback fires only after both have called done(). The locale step runs on Clock's thread
	 * controller.
	 */
	private fun takeShot(i: Int, callback: Callback2) {
        val locationSelector = this.window.getWindowModel().session.location
        val spec = this.specs[this.currentId]
        val tasks = rs.core.task.SubTask()
        tasks.setName("locale")
        val landscapeTask = rs.core.task.SubTask()
        landscapeTask.setName("landscape")
        val task = rs.core.task.LoadTask()
        task.setName("asyncShot")
        task.add(tasks)
        task.add(landscapeTask)
        task.setOnFinishCallbackFun  { callback.invoke() }
        task.start()
		Clock.threadController().enqueue {
		    val entry = LocalizedCities.locales[i]
			LocalizedCities.loadLocale(entry) {
				// Once the locale loads, the city shown is the locale's cityNames entry, else
				// spec.city, and the name is cleared if both are null. Shot "2" reads the entry
				// for "1".
				if (currentId != "") {
				// apply city name
					var cityKey = currentId
					if (cityKey == "2") {
					cityKey = "1"
				}
					// Throws if the location has no main info; tasks.done() below is then not
					// reached.
					val info = locationSelector.mainInfo ?: throw IllegalStateException ("Required value was null.")

					val s = entry.cityNames[cityKey] ?: spec?.city
					if (s != null) info.setName(s) else info.clearName()
					info.apply()
					val manager = locationSelector.locationManager
						manager.notifyChanged ()
					manager.dispatch ()
				}
				// Marks the locale half as done, whether or not a city name was applied.
				tasks.done()
				}
		}
	    // A null landscapeId, as with an unknown currentId, goes straight to runAfterLoad.
	    loadLandscape(spec?.landscapeId) {landscapeTask.done() }
	}

	/**
	 * Undoes only the effects whose pending flag is set; each clear method resets its own flag.
	 */
	private fun clearPending() {
        if (this.overlayPending) this.clearOverlay()
        if (this.sunBeamPending) this.clearSunMask()
        if (this.glowPending) this.clearGlowMask()
	}

	/**
	 * Reverses showOverlay by turning compact mode off and stopping the swipe.
	 */
	private fun clearOverlay() {
        this.overlayPending = false
		val swipe = this.window.getTimeSwipeController()
        swipe.compact = false
        swipe.stop()
	}

	/**
	 * Builds the scene table keyed by shot id. Keys "1" and "2" depend on BuildFlags.newYear;
	 * every other key is always present. Each spec is a new object, so a change to one never
	 * reaches another.
	 */
	private fun buildShotSpecs(): Map<String, ShotSpec> {
		val map = mutableMapOf<String, ShotSpec>()
		if (BuildFlags.newYear)
        {
            var spec = ShotSpec()
            spec.stateName = "currentWinter"
            spec.forecastName = "forecastWinter"
            spec.startTime = TimeUtils.makeTime(2017, 1, 11, 10, 30, 0)
            spec.endTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
            spec.showCurrent = true
            spec.landscapeId = "com.yowindow.village"
            map["1"] = spec
            spec = ShotSpec()
            spec.stateName = "currentWinter"
            spec.forecastName = "forecastWinter"
            spec.startTime = TimeUtils.makeTime(2017, 1, 11, 10, 30, 0)
            spec.showCurrent = false
            spec.landscapeId = "com.yowindow.village"
            map["2"] = spec
        } else {
            var spec = ShotSpec()
            spec.stateName = "currentSummerDay"
            spec.forecastName = "forecastSummer"
            spec.startTime = TimeUtils.makeTime(2015, 6, 10, 6, 20, 0)
            spec.dawnTime = TimeUtils.makeTime(2015, 1, 10, 9, 30, 0)
            spec.showCurrent = true
            spec.showForecast = true
            spec.landscapeId = "com.yowindow.village"
            map["1"] = spec
            spec = ShotSpec()
            spec.stateName = "currentSummerDay"
            spec.forecastName = "forecastSummer"
            spec.startTime = TimeUtils.makeTime(2015, 6, 10, 6, 20, 0)
            spec.dawnTime = TimeUtils.makeTime(2015, 6, 10, 9, 30, 0)
            spec.endTime = TimeUtils.makeTime(2015, 6, 10, 20, 0, 0)
            spec.fadeTime = TimeUtils.makeTime(2015, 6, 10, 21, 0, 0)
            spec.showForecast = true
            spec.showCurrent = false
            spec.landscapeId = "com.yowindow.village"
            map["2"] = spec
        }
        var spec = ShotSpec()
        spec.stateName = "currentSummerNight"
        spec.forecastName = "forecastSummer"
        spec.startTime = TimeUtils.makeTime(2015, 6, 2, 0, 35, 0)
        spec.showCurrent = false
        spec.landscapeId = "com.yowindow.airport"
        spec.city = "New York"
        map["airport"] = spec
        spec = ShotSpec()
        spec.showCurrent = true
        spec.landscapeId = "com.yowindow.seaside"
        spec.city = "Bali"
        spec.stateName = "currentSummerDay"
        spec.forecastName = "forecastSummer"
        spec.startTime = TimeUtils.makeTime(2015, 5, 10, 9, 15, 0)
        spec.endTime = TimeUtils.makeTime(2015, 5, 11, 18, 54, 0)
        map["seaside"] = spec
        spec = ShotSpec()
        spec.stateName = "currentWinter"
        spec.forecastName = "forecastWinter"
        spec.startTime = TimeUtils.makeTime(2015, 12, 25, 11, 12, 0)
        spec.showCurrent = true
        spec.landscapeId = "com.yowindow.oriental"
        spec.city = "Tokyo"
        map["5"] = spec
        spec = ShotSpec()
        spec.stateName = "currentThunderstorm"
        spec.forecastName = "forecastThunderstorm"
        spec.startTime = TimeUtils.makeTime(2014, 7, 22, 14, 5, 0)
        spec.dawnTime = TimeUtils.makeTime(2014, 2, 10, 8, 30, 0)
        spec.showForecast = true
        spec.showCurrent = true
        spec.landscapeId = "com.yowindow.town"
        spec.city = "Prague"
        map["6"] = spec
        spec = ShotSpec()
        spec.stateName = "currentWinter"
        spec.forecastName = "forecastWinter"
        spec.startTime = TimeUtils.makeTime(2015, 1, 1, 11, 12, 0)
        spec.landscapeId = "com.yowindow.americana"
        spec.showForecast = true
        spec.showCurrent = true
        spec.city = "Mansfield"
        map["americana"] = spec
        spec = ShotSpec()
        spec.stateName = "currentAutumnDay"
        spec.forecastName = "forecastAutumn"
        spec.startTime = TimeUtils.makeTime(2015, 10, 10, 17, 15, 0)
        spec.landscapeId = "com.yowindow.valley"
        spec.showForecast = false
        spec.showCurrent = true
        spec.city = "Innsbruck"
        map["8"] = spec
        spec = ShotSpec()
        spec.stateName = "currentFair"
        spec.forecastName = "forecastThunderstorm"
        spec.startTime = TimeUtils.makeTime(2015, 10, 10, 16, 30, 0)
        // The photo scene uses the PHOTO_LANDSCAPE marker, which loadLandscape turns into a
        // per-locale URL.
        spec.landscapeId = PHOTO_LANDSCAPE
        spec.showForecast = false
        spec.showCurrent = true
        spec.city = "New York"
        map["9"] = spec
        spec = ShotSpec()
        spec.stateName = "currentSummerDay"
        spec.forecastName = "forecastSummer"
        spec.startTime = TimeUtils.makeTime(2015, 5, 10, 9, 15, 0)
        spec.endTime = TimeUtils.makeTime(2015, 5, 12, 15, 0, 0)
        spec.landscapeId = "com.yowindow.station"
        spec.showForecast = false
        spec.showCurrent = false
        spec.city = "Budapest"
        map["10"] = spec
        spec = ShotSpec()
        spec.stateName = "currentThunderstorm"
        spec.forecastName = "forecastThunderstorm"
        spec.city = "Atlantic ocean"
        spec.startTime = TimeUtils.makeTime(2021, 7, 22, 14, 5, 0)
        spec.endTime = TimeUtils.makeTime(2021, 7, 23, 6, 4, 0)
        spec.dawnTime = TimeUtils.makeTime(2021, 2, 10, 8, 30, 0)
        spec.showCurrent = true
        spec.landscapeId = "com.yowindow.ocean"
        map["ocean_sunrise"] = spec
        spec = ShotSpec()
        spec.stateName = "currentAutumnDay"
        spec.forecastName = "forecastAutumn"
        spec.startTime = TimeUtils.makeTime(2017, 10, 11, 10, 30, 0)
        spec.endTime = TimeUtils.makeTime(2017, 10, 14, 14, 15, 0)
        spec.showCurrent = true
        spec.landscapeId = "com.yowindow.village"
        map["11"] = spec
        spec = ShotSpec()
        spec.stateName = "currentWinter"
        spec.forecastName = "forecastWinter"
        spec.startTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
        spec.endTime = TimeUtils.makeTime(2017, 1, 13, 19, 0, 0)
        spec.showCurrent = false
        spec.landscapeId = "com.yowindow.village"
        map["12"] = spec
        spec = ShotSpec()
        spec.stateName = "currentWinter"
        spec.forecastName = "forecastWinter"
        spec.startTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
        spec.endTime = TimeUtils.makeTime(2017, 1, 13, 20, 27, 0)
        spec.showCurrent = false
        spec.landscapeId = "com.yowindow.town"
        spec.city = "Prague"
        map["13"] = spec
        spec = ShotSpec()
        spec.stateName = "currentSummerDay"
        spec.forecastName = "forecastSummer"
        spec.startTime = TimeUtils.makeTime(2015, 7, 10, 17, 30, 0)
        spec.dawnTime = TimeUtils.makeTime(2015, 1, 10, 9, 30, 0)
        spec.showCurrent = true
        spec.showForecast = true
        spec.landscapeId = "com.yowindow.village2"
        map["village_summer"] = spec
        spec = ShotSpec()
        spec.stateName = "currentThunderstorm"
        spec.forecastName = "forecastAutumn"
        spec.startTime = TimeUtils.makeTime(2015, 10, 10, 16, 20, 0)
        spec.showForecast = false
        spec.landscapeId = "com.yowindow.village2"
        map["village_autumn"] = spec
        spec = ShotSpec()
        spec.stateName = "currentFrost"
        spec.forecastName = "forecastFrost"
        spec.startTime = TimeUtils.makeTime(2017, 1, 11, 10, 30, 0)
        spec.endTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
        spec.landscapeId = "com.yowindow.village2"
        map["village_new_year"] = spec

		return map
	}

	/**
	 * Prepares and shows one scene; unknown ids get a toast and stop once effects are cleared. The
	 * clock is set first, the weather JSON is loaded next, and applySettings runs only after both
	 * JSON tasks finish.
	 */
	fun loadShot(id: String) {
        val specs = this.buildShotSpecs()
		this.currentId = id
		this.clearPending()
		val cursorSpec = specs[id]
		if (cursorSpec == null) {
            this.window.nativeUi.showToast("Shot not found, id=" + id, HostWindowBase.ClipLength.SHORT)
            return
        }
		val model = window.getWindowModel().session
		val locationSelector = model.location
        val speed = model.timeController.speed
			// Global time starts at startTime minus speed; with startTime S and speed 2, it is S -
			// 2.
			var time = cursorSpec.startTime - speed.toLong()
			TimeUtils.setCurrentTime(time)
			val endTime = cursorSpec.endTime
			// Scenes with an endTime run the time controller from endTime minus 3600000 per unit
			// of speed, so E - 7200000 at speed 2. Scenes without one stop the controller, and
			// applySettings starts it again.
			if (endTime != 0L) {
				time = (endTime - 3600000L * speed).toLong()
				model.timeController.setTime(time)
            } else {
				model.timeController.stop()
			}
			// The city name is applied on Clock's thread; unlike takeShot, a null city leaves the
			// current name unchanged.
			Clock.threadController().enqueue {
				val info = locationSelector.mainInfo ?: throw IllegalStateException("Required value was null.")
				val s = cursorSpec.city
				if (s != null) info.setName(s)
				val manager = locationSelector.locationManager
					manager.notifyChanged()
					manager.dispatch()
			}
            // Captured once and used only for the current-weather adjustment below.
            val startTime = TimeUtils.now()
			val loadTask = LoadTask()
			// The current-weather DOM is shifted to startTime and the forecast DOM by speed before
			// each is set.
			val currentTask = JsonDiskLoadTask("assets://weather/" + cursorSpec.stateName + ".js")
			currentTask.setOnFinishCallbackFun { t ->
				val jsonTask = t.task as JsonDiskLoadTask
				val jsonObject = jsonTask.jsonObject ?: throw IllegalStateException("Required value was null.")
				val adjusted = DebugWeatherUtil.adjustCurrentDomStartTime(jsonObject, startTime)
                locationSelector.computeController.currentDom.setDom(adjusted)
			}
			val forecastTask = JsonDiskLoadTask("assets://weather/" + cursorSpec.forecastName + ".js")
			forecastTask.setOnFinishCallbackFun { t ->
				val jsonTask = t.task as JsonDiskLoadTask
				val jsonObject = jsonTask.jsonObject ?: throw IllegalStateException("Required value was null.")
				val adjusted = DebugWeatherUtil.adjustForecastDomStartTime(jsonObject, speed)
				locationSelector.computeController.forecastDom.setDom(adjusted)
			}
			loadTask.add(currentTask)
			loadTask.add(forecastTask)
			// applySettings runs once both DOMs have been set.
			loadTask.setOnFinishCallbackFun { this.applySettings() }
			loadTask.start()
	}

	/**
	 * Ids that are shot keys open that shot. The when block matches only the three command ids, so
	 * a shot id does nothing more there; commands run on the GL thread.
	 */
	private fun onMenuSelect(s: String) {
		val spec = specs[s]
        if (spec != null)
        {
			this.openShot(s)
		}
		this.window.glThreadController.enqueue {
			when (s) {
			    "shotsProcess" -> this.startShotsProcess()
			    "resetLandscapeContext" -> this.resetContext()
			    "pause" -> this.togglePlay()
			}
		}
	}

	/**
	 * Called after each export. Finishing the last locale wraps stepIndex to 0, clears restarting
	 * and ends the run; otherwise the next stepShots runs only while restarting. With 3 locales,
	 * index 2 steps to 3, wraps to 0 and stops.
	 */
	private fun advanceStep() {
		this.busy = false
		this.stepIndex++
		if (this.stepIndex == LocalizedCities.locales.size)
        {
			this.stepIndex = 0
            this.restarting = false
			return
		}
		if (this.restarting) {
			this.stepShots()
		}
	}

	/**
	 * Flips the remembered play state and applies it, so the menu's restore later uses the new
	 * value.
	 */
	private fun togglePlay() {
		this.playWasOn = !this.playWasOn
		this.window.glView.screen.landscapeController.nest.setPlay(this.playWasOn)
	}

	/**
	 * Finishes a landscape load by calling onLoad and then the landscape's takeShot for currentId;
	 * for the airport scene, the airport frame is enabled before callback runs.
	 */
	internal fun loadLandscapeAndRun(callback: Callback2?) {
		val landscape = this.window.glView.screen.landscape
		landscape.onLoad()
		landscape.takeShot("" + this.currentId) {
			if (this.currentId == "airport") this.enableAirportFrame()
            callback?.invoke()
        }
	}

	/**
	 * Builds store_shots/<locale code>/<device><id><suffix>.png, then queues the save on Clock's
	 * thread. Device is t on tablets and p otherwise, and tv overrides both; non-numeric ids get a
	 * leading underscore. For locale de on a phone with id 5 the path is store_shots/de/p5.png; on
	 * TV with id airport and newYear it is store_shots/de/tv_airport_ny.png.
	 */
	private fun takeScreenshot() {
        val entry = LocalizedCities.locales[this.stepIndex]
        var path = "store_shots"
		path = "store_shots/" + entry.code
		val flags = FeatureFlags
		var s: String = if (flags.isTablet) "t" else "p"
		s = if (flags.isTv()) "tv" else s
		val suffix: String = if (BuildFlags.newYear) "_ny" else ""
        val id = this.currentId
		var idPart = id
		if (idPart.toIntOrNull() == null) idPart = "_$idPart"
		path = "$path/$s$idPart$suffix.png"
        Clock.threadController().enqueue { this.setShotPath(path) }
	}

	fun openNewYear() {
        this.openShot("village_new_year")
	}

	/**
	 * Pauses the scene on the GL thread, remembering whether it was playing, then shows the cached
	 * menu and builds it on first use.
	 */
	fun showMenu() {
		this.window.glThreadController.enqueue {
			val control = this.window.glView.screen.landscapeController.nest
            this.playWasOn = control.isPlay()
			if (control.isPlay()) control.setPlay(false)
		}
		var selectionMenu = this.menu
		if (selectionMenu == null)
        {
			val list = arrayListOf<MenuItem>()
			list.add(MenuItem("Village, summer", "village_summer"))
			list.add(MenuItem("Village, New Year", "village_new_year"))
			list.add(MenuItem("Village, autumn", "village_autumn"))
			// Labels for "1" and "2" follow BuildFlags.newYear, matching the specs built for those
			// keys.
			if (BuildFlags.newYear)
            {
				list.add(MenuItem("New Year, night", "1"))
				list.add(MenuItem("New Year, day", "2"))
            } else
            {
				list.add(MenuItem("Classic, Current, Summer, day", "1"))
				list.add(MenuItem("Classic, Summer, night", "2"))
            }
			list.add(MenuItem("Ocean, sunrise", "ocean_sunrise"))
            list.add(MenuItem("Classic, Autumn, rain", "11"))
			list.add(MenuItem("Classic, New Year, night", "12"))
			list.add(MenuItem("Town, New Year night", "13"))
			list.add(MenuItem("Airport, Summer, night", "airport"))
			list.add(MenuItem("Seaside, nice weather", "seaside"))
			list.add(MenuItem("Oriental, Winter", "5"))
			list.add(MenuItem("Town, Rain", "6"))
			list.add(MenuItem("Americana, Winter", "americana"))
			list.add(MenuItem("Valley, Autumn", "8"))
			list.add(MenuItem("Photo, fair", "9"))
			list.add(MenuItem("Station", "10"))
			list.add(MenuItem("Reset landscape context", "resetLandscapeContext"))
			list.add(MenuItem("Play/Pause", "pause"))
			list.add(MenuItem("Start shots process", "shotsProcess"))
            selectionMenu = this.window.nativeUi.buildMenu(list)
            this.menu = selectionMenu
			// The select handler restores the play state saved when the menu opened, queued on the
			// GL thread.
			selectionMenu.setOnSelect { s ->
				this.window.glThreadController.enqueue {
					this.window.glView.screen.landscapeController.nest.setPlay(this@ShotController.playWasOn)
				}
			}
			selectionMenu.setOnItemClick { item ->
                this.onMenuSelect(item.id)
			}
		}
		selectionMenu.show()
	}

	/**
	 * Must run before the export finishes, because the export callback requires progressDialog.
	 */
	private fun showProgress() {
		val dialog = this.window.nativeUi.layout
		this.progressDialog = dialog
		dialog.setTitle("Taking screenshot")
		dialog.setMessage(Localizer.translate("Please wait..."))
		dialog.show()
	}

	/**
	 * Sets overlayPending so that clearPending later calls clearOverlay.
	 */
	private fun showOverlay() {
        this.overlayPending = true
		val swipe = this.window.getTimeSwipeController()
		swipe.compact = true
		swipe.start()
	}

	/**
	 * Puts the cached sun position at 58% of the sky width and 200 scaled units above its bottom,
	 * then applies the beam; width 1000, height 800 and scale 2 give (580, 400). Sets glowPending
	 * so that clearGlowMask later drops the cache.
	 */
	fun enableAirportFrame() {
        this.glowPending = true
		val landscape = this.window.glView.screen.landscape
		val effects = landscape.getView().skyModel
		val s = landscape.getView().scale
        val sunPosition = Vec2(0.58f * effects.getWidth(), effects.getHeight() - 200 * s)
		effects.sunPositionCache = sunPosition
        effects.applySunBeam()
		effects.invalidate()
	}

	/**
	 * Returns the scene to live state: effects cleared, global time set to 0, time controller
	 * restarted, both weather DOMs and the city name cleared, then the model invalidated and
	 * committed.
	 */
	private fun resetContext() {
		this.clearPending()
        TimeUtils.setCurrentTime(0)
		val model = this.window.getWindowModel().session
		model.timeController.stop()
		model.timeController.start()
		model.location.computeController.currentDom.setDom(null)
		model.location.computeController.forecastDom.setDom(null)
		model.location.requireCurrentInfo().clearName()
		model.invalidateAll()
		model.commit()
	}

	/**
	 * Selects a fixed default location first, then queues loadShot on the GL thread.
	 */
	fun openShot(id: String) {
		this.window.getWindowModel().session.location.selectLocationDefault("2640729")
		this.window.glThreadController.enqueue {
			this.loadShot(id)
		}
	}

	/**
	 * Starts a batch at the first locale; restarting keeps advanceStep chaining through the rest.
	 */
	fun startShotsProcess() {
	    this.restarting = true
		this.stepIndex = 0
		this.stepShots()
	}

    fun setShotPath(path: String) {
		this.shotPath = path
		this.saveToFile()
	}

	/**
	 * Writes to StoragePaths.root/shotPath. The directory part, everything before the last slash,
	 * is created first, so root/store_shots/de/p5.png creates root/store_shots/de. When the export
	 * ends, the dialog is dismissed and advanceStep moves on.
	 */
	private fun saveToFile() {
		this@ShotController.showProgress()
		val s = StoragePaths.root + "/" + this.shotPath
		val slashIndex = s.lastIndexOf("/")
			if (slashIndex == -1) throw RuntimeException("Unexpected path, \"/\" missing")
		// make sure the target directory exists
		val dirPath = s.substring(0, slashIndex)
		File(dirPath).mkdirs()
		val nativeExportTask = this.window.nativeUi.createExportTask(s, 0)
		nativeExportTask.setOnFinishCallbackFun { r ->
			val dialog = this@ShotController.progressDialog ?: throw IllegalStateException("Required value was null.")
			dialog.dismiss()
			this.advanceStep()
		}
		nativeExportTask.start()
	}

	/**
	 * Shoots the locale at stepIndex; takeScreenshot runs once both the locale and the landscape
	 * are ready.
	 */
	fun stepShots() {
		if (this.busy)
        {
			Clock.threadController().enqueue {
				this.window.nativeUi.showToast("take skipped because screenshot is being taken", HostWindowBase.ClipLength.SHORT)
			}
			return
		}
        this.busy = true
		this.takeShot(this.stepIndex) { this.takeScreenshot() }
	}

	/**
	 * Both mask clears set sunPositionCache to null and differ only in which flag they reset.
	 */
	private fun clearGlowMask() {
        this.glowPending = false
		this.window.glView.screen.landscape.getView().skyModel.sunPositionCache = null
	}

	fun clearSunMask() {
        this.sunBeamPending = false
		this.window.glView.screen.landscape.getView().skyModel.sunPositionCache = null
	}

	/**
	 * Refreshes the time bar, then runs loadLandscapeAndRun either now or, if season loads are
	 * pending, once LandscapeReadyListener sees onSeasonLoaded.
	 */
	internal fun runAfterLoad(callback: Callback2?) {
		val hud = this.window.glView.screen
		val landscape = hud.landscape
		hud.timeBarController.timeBar.refresh()
		if (landscape.hasSeasonLoadRequests()) {
			landscape.onSeasonLoaded.add(LandscapeReadyListener(landscape, this, callback))
			return
		}
		this.loadLandscapeAndRun(callback)
	}

	/**
	 * Commits the loaded scene, restarts time, shows the overlay for shot "2" except on TV, and
	 * sets labels, then reloads the locale and landscape through takeShot with no callback.
	 * getValue throws for a missing key, but loadShot calls this only for ids it found.
	 */
	private fun applySettings() {
        val hud = this.window.glView.screen
		val model = this.window.getWindowModel().session
		model.invalidateAll()
		model.timeController.start()
		model.commit()
		model.timeController.reset()
        val specs = this.specs
		if (this.currentId == "2")
        {
			if (!FeatureFlags.isTv())
            {
				this.showOverlay()
			}
		}
		val display = hud.inspectorFolderController.inspectorView
        val getOrThrow = specs.getValue(this.currentId)
		val flags = FeatureFlags
		display.setShowLabels(
			if (flags.isTv()) true else if (flags.isTablet) getOrThrow.showCurrent else getOrThrow.showForecast)
		this.takeShot(this.stepIndex) {}
	}

	companion object {
        /**
         * Marker id compared in loadLandscape, which replaces it with a built URL.
         */
        const val PHOTO_LANDSCAPE = "photo_lansdcape"
    }
}
