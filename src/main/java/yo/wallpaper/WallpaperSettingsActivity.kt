/*
 * Settings screen for the live wallpaper. A nested fragment fills its switches and sound slider
 * from WallpaperOptions once the app host is ready, and writes them back and saves the options on
 * pause. Tapping the landscape entry opens the landscape organizer with request code 1, and the
 * activity handles the result. A "content:" landscape is imported behind a progress dialog before
 * its id is bound to "#home". Any other id is bound right away and the fragment is refreshed. For
 * http landscapes with no manifest yet, the fragment loads the manifest and refreshes again when
 * the load succeeds.
 */
package yo.wallpaper

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.alarm.WallpaperOptions
import app.background.AppHost
import config.FeatureFlags as DistributionInfo
import importer.LandscapeImportJob as ContentLandscapeTask
import i18n.Localizer
import app.provider.DisplayDensity
import app.provider.LandscapePicker
import app.resources.BaseSettingsFragment
import app.resources.SettingsActivityBase
import runtime.AppRuntime
import logging.Logger
import app.util.DeferredTask
import rs.core.event.ChangeListener
import rs.core.file.PathUtils
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.app.R as AppResources
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.ui.settings.AboutActivity

/**
 * Hosts MyFragment, receives the organizer result and runs the content import together with its
 * progress dialog.
 */
class WallpaperSettingsActivity : SettingsActivityBase() {
    /**
     * Non-null only while an import dialog is shown. showProgressDialog creates at most one, and
     * hideProgressDialog cancels it and clears the field.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Geo landscape binding passed back by the landscape organizer
     */
    private var geoLandscapeBinding: String? = null

    /**
     * Maps each preference key to one WallpaperOptions field. updatePreferenceValues reads the
     * options into the preferences, and applySettings writes them back in the same key order.
     */
    class MyFragment : BaseSettingsFragment() {
        /**
         * Comes from the "inApp" intent extra. When true, "set_as_wallpaper" stays and "vote" and
         * "about" are removed. When false, only "set_as_wallpaper" is removed.
         */
        private var inApp = false

        /**
         * Overwritten on every refresh with the resolved home landscape id and widgetRequested set
         * to false.
         */
        private var landscapeRequest: LandscapeRequest? = null
        /**
         * Set once the preferences were filled from the options; only then are they applied on pause.
         */
        private var syncPending = false
        /**
         * Non-null while a manifest load runs, which blocks a second load. The listener clears it
         * on finish, and onDestroyView cancels it.
         */
        private var manifestLoadTask: Task2? = null

        /**
         * The XML must be inflated first, because the deferred setup looks every preference up by
         * key. Titles are set only once AppHost reports ready.
         */
        override fun onSettingsCreated(savedInstanceState: Bundle?) {
            addPreferencesFromResource(AppResources.xml.wallpaper_settings)
            inApp = requireActivity().intent.getBooleanExtra("inApp", false)
            AppHost.whenReady(object: DeferredTask {
                override fun run() {
                    this@MyFragment.setupPreferencesDeferred()
                }
            })
        }

        private fun setupPreferencesDeferred() {
            // The non-null asserts throw if the XML lacks a key. Only "sound_category" is looked
            // up as optional.
            val p = findPreference<PreferenceScreen>("root")!!
            var pref = checkNotNull(findPreference<Preference>("set_as_wallpaper"))
            pref.title = Localizer.localize("Set As Wallpaper")
            if (!inApp) {
                p.removePreference(pref)
            }
            pref = checkNotNull(findPreference<Preference>("vote"))
            pref.title = Localizer.localize("Vote!")
            pref.summary = Localizer.localize("Vote for YoWindow, thank you") + " :)"
            pref.onPreferenceClickListener = this
            if (inApp || DistributionInfo.isVoteDisabled()) {
                p.removePreference(pref)
            }
            pref = checkNotNull(findPreference<Preference>("about"))
            pref.title = Localizer.localize("About")
            pref.onPreferenceClickListener = this
            if (inApp) {
                p.removePreference(pref)
            }
            pref = checkNotNull(findPreference<Preference>("landscape"))
            pref.title = Localizer.localize("Landscape")
            pref.onPreferenceClickListener = this
            pref = checkNotNull(findPreference<Preference>("enable_animations"))
            pref.title = Localizer.localize("Enable animations")
            pref.summary = Localizer.localize("No animation - almost no battery power consumed.")
            pref.onPreferenceClickListener = this
            pref = checkNotNull(findPreference<Preference>("parallax_effect"))
            pref.title = Localizer.localize("Parallax effect")
            pref.summary = Localizer.localize("An illusion of 3D space when you tilt the device")
            pref = checkNotNull(findPreference<Preference>("darkGlass"))
            pref.title = Localizer.localize("Dark glass")
            pref.summary = Localizer.localize("App icons are easy to see")
            pref = checkNotNull(findPreference<Preference>("darkStatusBarBackground"))
            pref.title = Localizer.localize("Dark background under Status Bar")
            pref = checkNotNull(findPreference<Preference>("centered"))
            pref.title = Localizer.localize("Centered")
            pref = checkNotNull(findPreference<Preference>("fix_position"))
            pref.title = Localizer.localize("Fix position")
            pref = checkNotNull(findPreference<Preference>("full_screen"))
            pref.title = Localizer.localize("Full Screen")
            // Removed when the density type is -1. That is why "full_screen" is read with a safe
            // call in both updatePreferenceValues and applySettings.
            if (DisplayDensity.densityType() == -1) {
                p.removePreference(pref)
            }
            val soundCategory: Preference? = findPreference("sound_category")
            soundCategory?.title = Localizer.localize("Sound")
            pref = checkNotNull(findPreference<Preference>("show_weather"))
            pref.title = Localizer.localize("Show weather")
        }

        /**
         * Started through the activity, so the result reaches the activity's onActivityResult with
         * request code 1 rather than this fragment. Setting the package keeps resolution inside
         * this app.
         */
        private fun openLandscapeOrganizer() {
            val intent = LandscapePicker.newIntent("#home")
            intent.`package` = requireActivity().packageName
            intent.putExtra("openEnabled", true)
            requireActivity().startActivityForResult(intent, 1)
        }

        private fun refreshPreferences() {
            updatePreferenceValues()
        }

        /**
         * Sets syncPending before reading anything, so a later onPause writes these values back.
         * Called from onStart, after a direct landscape selection and after a successful manifest
         * load.
         */
        fun updatePreferenceValues() {
            syncPending = true
            var pref = findPreference<SwitchPreferenceCompat>("enable_animations")!!
            pref.isChecked = WallpaperOptions.isDynamic
            val landscapePref = findPreference<Preference>("landscape")
            val liLocationId = "#home"
            // The wallpaper always shows the landscape bound to the "#home" location.
            var landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(liLocationId)
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            landscapeRequest = LandscapeRequest(landscapeId, false)
            var message = ""
            var landscapeKey = landscapeId
            // The summary is the localized manifest name when the info has a manifest. An id
            // starting with "http" has no manifest yet, so the summary stays empty and a manifest
            // load starts. Once the load succeeds, the listener calls this method again, and it
            // re-reads the collection. The "http" prefix test already matches "https" ids.
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
                val manifest = landscapeInfo.manifest
                val name = manifest.name
                if (name != null) {
                    message = Localizer.localize(name)
                }
            } else if (landscapeKey.startsWith("http") || landscapeKey.startsWith("https")) {
                // When a load is already running, the method returns here. The landscape summary
                // and all the switches below are left as they are until the next call.
                if (manifestLoadTask != null) return // manifest is being loaded already, ignore!

                // The listener is attached before start(), so the finish signal reaches it.
                var task: Task2 = LandscapeManifestLoadTask(landscapeKey)
                task.onFinishSignal.add(manifestListener)
                this.manifestLoadTask = task
                task.start()
            }

            checkNotNull(landscapePref).summary = message
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("parallax_effect"))
            pref.isChecked = WallpaperOptions.parallaxOptions.isEnabled
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("darkGlass"))
            pref.isChecked = WallpaperOptions.isDarkGlass
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("darkStatusBarBackground"))
            pref.isChecked = WallpaperOptions.isDarkStatusBarBackground
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("centered"))
            pref.isChecked = WallpaperOptions.isCentered
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("fix_position"))
            pref.isChecked = WallpaperOptions.isLock
            val fullScreenPref = findPreference<SwitchPreferenceCompat>("full_screen")
            // The switch is inverted: full screen on means shift disabled, and shift enabled shows
            // the switch off.
            fullScreenPref?.isChecked = !WallpaperOptions.shiftOptions.isEnabled
            val soundPreference1 = checkNotNull(findPreference<SoundPreference>("sound"))
            val sound = WallpaperOptions.soundOptions
            // Volume is a fraction scaled to a 0..100 slider. For example, 0.35 becomes 35, and
            // toInt truncates 0.356 to 35.
            soundPreference1.storeProgress((sound.volume * 100).toInt())
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("show_weather"))
            pref.isChecked = WallpaperOptions.inspectorOptions.isVisible
        }

        private val manifestListener = object: ChangeListener<Any> {
            override fun onEvent(event: Any) {
                onManifestLoaded(event as TaskResult)
            }

            fun onManifestLoaded(event: TaskResult) {
                // The listener detaches itself and clears the field so that a later refresh may
                // start a new load. Only a successful load triggers a refresh.
                val task = checkNotNull(manifestLoadTask)
                task.onFinishSignal.remove(this)
                this@MyFragment.manifestLoadTask = null
                if (!task.isSuccess()) return
                updatePreferenceValues()
            }
        }

        /**
         * Vote, about and landscape act and then return false. Only "set_as_wallpaper" returns
         * true, after closing the activity.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val pref = preference
            val key = pref.key
            if ("vote".equals(key, ignoreCase = true)) {

                // A store app is tried first. If no activity handles that URI, a fixed web store
                // page is opened. If that also fails, the first exception is logged.
                val uriString = StoreUtil.getProductPageUrl()

                // try to open market app
                val marketIntent = Intent(Intent.ACTION_VIEW)
                marketIntent.setData(Uri.parse(uriString))
                try {
                    startActivity(marketIntent)
                } catch (e: ActivityNotFoundException) {
                    // if market app was not found then open in browser
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"))
                    try {
                        startActivity(browserIntent)
                    } catch (e2: ActivityNotFoundException) {
                        Logger.error(e)
                    }
                }
            } else if ("about".equals(key, ignoreCase = true)) {
                // With CLEAR_TOP, an AboutActivity already in the task is reused and the
                // activities above it are finished.
                val intent = Intent(activity, AboutActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } else if ("landscape".equals(key, ignoreCase = true)) {
                openLandscapeOrganizer()
            }

            if ("set_as_wallpaper".equals(key, ignoreCase = true)) {
                // Hands result code 7 to the caller that started this activity, then closes it.
                requireActivity().setResult(7)
                requireActivity().finish()
                return true
            }
            return false
        }

        override fun onDestroyView() {
            val task = manifestLoadTask
            if (task != null){
                // Stops a manifest load still running when the view goes away.
                task.cancel()
            }
            super.onDestroyView()
        }

        override fun onPause() {
            // applySettings copies the switch states into the options. Before
            // updatePreferenceValues has run, those states were never filled from the options, so
            // the gate keeps them from overwriting the saved values.
            if (syncPending) {
                applySettings()
            }
            super.onPause()
        }

        override fun onResume() {
            super.onResume()
            // When not in-app, this preference was removed during setup, so the lookup returns
            // null and no listener is set.
            findPreference<Preference>("set_as_wallpaper")?.let {
                it.onPreferenceClickListener = this
            }
        }

        /**
         * Each start re-reads the options after the host is ready, so a landscape chosen in the
         * organizer appears on return.
         */
        override fun onStart() {
            log("WallpaperSettingsActivity.onStart()")
            super.onStart()
            val synchTask = object: DeferredTask {
                override fun run() {
                    this@MyFragment.refreshPreferences()
                }
            }
            AppHost.whenReady(synchTask)
        }

        /**
         * Runs on pause. It mirrors updatePreferenceValues, including the inverted full-screen
         * switch, then persists all options with a single save.
         */
        private fun applySettings() {
            var pref: SwitchPreferenceCompat = checkNotNull(findPreference<SwitchPreferenceCompat>("enable_animations"))
            WallpaperOptions.isDynamic = pref.isChecked
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("parallax_effect"))
            val parallaxOptions = WallpaperOptions.parallaxOptions
            parallaxOptions.isEnabled = pref.isChecked
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("darkGlass"))
            WallpaperOptions.isDarkGlass = pref.isChecked
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("darkStatusBarBackground"))
            WallpaperOptions.isDarkStatusBarBackground = pref.isChecked
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("centered"))
            WallpaperOptions.isCentered = pref.isChecked
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("fix_position"))
            WallpaperOptions.isLock = pref.isChecked
            val fullScreenPref = findPreference<SwitchPreferenceCompat>("full_screen")
            if (fullScreenPref != null) {
                val shiftOptions = WallpaperOptions.shiftOptions
                shiftOptions.isEnabled = !fullScreenPref.isChecked
            }
            pref = checkNotNull(findPreference<SwitchPreferenceCompat>("show_weather"))
            WallpaperOptions.inspectorOptions.isVisible = pref.isChecked

            val soundPreference1 = checkNotNull(findPreference<SoundPreference>("sound"))
            val sound = WallpaperOptions.soundOptions
            // Turns the slider back into a fraction, for example 35 becomes 0.35.
            sound.volume = (soundPreference1.progress.toFloat()/100)
            // Progress is read before release, and the value is already copied into the options.
            soundPreference1.release()

            YoModel.options.save()
        }

        /**
         * Holds the resolved landscape id and a widget flag for the current refresh.
         */
        private class LandscapeRequest constructor(val landscapeId: String, val widgetRequested: Boolean)
    }

    override fun initHost(savedInstanceState: Bundle?) {
        super.initHost(savedInstanceState)
        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        setTitle(Localizer.localize("Wallpaper"))
    }

    /**
     * Cancels any open import dialog so that it does not outlive the activity.
     */
    override fun onHostDestroying() {
        hideProgressDialog()
        super.onHostDestroying()
    }

    override fun createInitialFragment(savedInstanceState: Bundle?): MyFragment {
        return MyFragment()
    }

    /**
     * Handles the end of the content import. The listener detaches itself, then posts the work to
     * the main handler, because the dialog must be touched on the main thread.
     */
    private val finishListener: ChangeListener<Any> = object: ChangeListener<Any> {
        override fun onEvent(event: Any) {
            onLoaded(event as TaskResult)
        }

        fun onLoaded(e: TaskResult) {
            val task = loadTask
            if (task != null) {
                task.onFinishSignal.remove(this)
                // Unlike the direct path in selectLandscape, nothing here refreshes the fragment.
                // The new landscape shows when updatePreferenceValues next runs.
                val landscapeId: String? = task.landscapeId
                // If the task returns no id, nothing is written and only the progress dialog is
                // closed.
                if (landscapeId != null) {
                    AppRuntime.instance.mainHandler.post {
                        hideProgressDialog()
                        writeLandscape(landscapeId)
                    }
                } else {
                    AppRuntime.instance.mainHandler.post { hideProgressDialog() }
                }
            }
        }
    }

    private fun hideProgressDialog() {
        if (progressDialog != null) progressDialog!!.cancel()
        progressDialog = null
    }

    /**
     * The current content import task. Each "content:" selection replaces it.
     */
    private var loadTask: ContentLandscapeTask? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive before isAsyncReady() returns true are dropped.
        if (isAsyncReady()) {
            if (requestCode == 1) {
                onLandscapeOrganizerResult(resultCode, data)
            }
        }
    }

    /**
     * A null intent is logged and skipped before the result code is checked, and a non-OK result
     * is ignored. geoLandscapeBinding is replaced only when an id came back. A null id is still
     * passed to selectLandscape.
     */
    private fun onLandscapeOrganizerResult(resultCode: Int, data: Intent?) {
        var intent = data
        if (intent == null) {
            Logger.warn("onLandscapeOrganizerFinish(), intent is null, skipped")
            return
        }
        if (resultCode != RESULT_OK) return
        val selectedLandscapeId = intent.getStringExtra("selectedLandscapeId")
        if (selectedLandscapeId != null) {
            geoLandscapeBinding = intent.getStringExtra("extra_geo_landscape_binding")
        }
        selectLandscape(selectedLandscapeId)
    }

    private fun selectLandscape(landscapeId: String?) {
        val manager = YoModel.landscapeManager
        val homeLandscapeId = manager.resolveLandscapeIdOrNull(landscapeId)
        if (homeLandscapeId != null && PathUtils.isUrl(homeLandscapeId) && homeLandscapeId.startsWith("content:")) {
            loadTask = ContentLandscapeTask(homeLandscapeId)
            val task = loadTask
            task!!.onFinishSignal.add(finishListener)
            showProgressDialog()
            task.start()
        } else {
            // The unresolved id from the organizer is written here, while the import path writes
            // the id returned by the task.
            writeLandscape(landscapeId)
            // The cast holds because createInitialFragment returns MyFragment.
            val fragment = getCurrentFragment() as MyFragment
            fragment.updatePreferenceValues()
        }
    }

    /**
     * Binds "#home" to the landscape, together with the geo binding from the last organizer
     * result. A null id writes nothing.
     */
    private fun writeLandscape(landscapeId: String?) {
        val path = "#home"
        if (landscapeId != null) {
            GeoLandscapeBinding.write(path, landscapeId, geoLandscapeBinding)
        }
    }

    /**
     * Creates the dialog only when none is open, so repeated calls leave a single dialog. It
     * cannot be cancelled by the user and stays until the finish listener hides it.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            val message = "Please wait..."
            val dialog = ProgressDialog(this)
            dialog.setMessage(Localizer.localize(message))
            dialog.setCancelable(false)
            dialog.isIndeterminate = true
            dialog.show()
            progressDialog = dialog
        }
    }

    companion object
}
