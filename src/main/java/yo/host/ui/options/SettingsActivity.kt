/*
 * Shows the app's main settings list and routes each row either to a sub-screen or back to the
 * caller. SettingsFragment builds its model from a GeneralSettingsPage ViewModel, binds the sound
 * slider to that model, and dispatches clicks by preference key. Some rows start sub-activities
 * with request codes 1, 3, 4 or 5, and others finish the activity with a result code.
 * onActivityResult then forwards selected sub-activity results to this activity's caller.
 */
package yo.host.ui.options

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import yo.ui.settings.core.IntSettingsItem
import yo.ui.settings.core.SettingsItem
import app.menu.GeneralSettingsPage
import app.menu.SettingsPage
import rs.core.MpLogger
import app.resources.SettingsActivityBase
import app.resources.SettingsListFragment
import store.StoreLauncher
import subscription.SubscriptionSettingsIntent
import app.menu2.YoActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.ui.settings.AboutActivity
import yo.ui.settings.UnitsSettingsActivity
import yo.ui.settings.WeatherSettingsActivity
import yo.wallpaper.WallpaperSettingsActivity as WallpaperSettingsActivityForApp

class SettingsActivity : SettingsActivityBase() {
    override fun initHost(bundle: Bundle?) {
        super.initHost(bundle)
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun createInitialFragment(bundle: Bundle?): Fragment {
        return SettingsFragment()
    }

    class SettingsFragment : SettingsListFragment(R.xml.settings) {
        override fun buildModel(): SettingsPage {
            // ViewModelProvider scopes the page to this fragment, so it survives configuration
            // changes. Its settings-changed callback opens the store through openSoundSettings.
            val page = ViewModelProvider(this)[GeneralSettingsPage::class.java].apply {
                setOnSettingsChanged { openSoundSettings() }
            }
            return page
        }

        /**
         * Only the integer "sound" item gets custom binding: the slider starts at the item's
         * current value, and each change is written back to the item's property. Returning true
         * keeps the new value in the preference.
         */
        override fun onBindItem(pref: Preference, item: SettingsItem) {
            if (item is IntSettingsItem && item.key == "sound") {
                val soundPref = pref as SoundPreference
                soundPref.storeProgress((item.valueProperty().get() as Int))
                soundPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    val property = (item as IntSettingsItem).valueProperty()
                    property.set(newValue as Int)
                    true
                }
            }
        }


        /**
         * Dispatches by preference key. Rows that need a reply use startActivityForResult with
         * request codes 1 (advanced), 3 (wallpaper), 4 (weather) and 5 (both subscription rows).
         * "download_new_version", "get_full_version" and "rate" instead close this activity with
         * results 9, 1 and 10 for the caller to act on. Unknown keys return false, so default
         * click handling continues.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            var intent: Intent
            val activity = requireActivity()
            when (preference.key) {
                "about" -> {
                    startActivity(Intent(activity, AboutActivity::class.java).apply {
                        flags = flags or FLAG_ACTIVITY_CLEAR_TOP
                    })
                    return true
                }
                "advanced" -> {
                    val intent = Intent(activity, AdvancedActivity::class.java)
                    intent.flags = intent.flags or FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, 1)
                    return true
                }
                "alarm_clock" -> {
                    AlarmListActivity.open(activity)
                    return true
                }
                "debug" -> {
                    val intent = Intent(activity, DebugSettingsActivity::class.java)
                    intent.flags = intent.flags or FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "download_new_version" -> {
                    activity.setResult(9)
                    activity.finish()
                    return true
                }
                "get_full_version" -> {
                    activity.setResult(1)
                    activity.finish()
                    return true
                }
                "notification" -> {
                    startActivity(Intent(activity, NotificationSettingsActivity::class.java).apply {
                        flags = flags or FLAG_ACTIVITY_CLEAR_TOP
                    })
                    return true
                }
                "rate" -> {
                    activity.setResult(10)
                    activity.finish()
                    return true
                }
                "subscription" -> {
                    startActivityForResult(StoreLauncher.getStoreIntent(activity, 0), 5)
                    return true
                }
                "subscription_for_people" -> {
                    startActivityForResult(StoreLauncher.getStoreIntent(activity, 0), 5)
                    return true
                }
                "subscription_settings" -> {
                    startActivity(SubscriptionSettingsIntent.createIntent(activity))
                    return true
                }
                "units" -> {
                    intent = Intent(activity, UnitsSettingsActivity::class.java)
                    intent.flags = intent.flags or FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "wallpaper" -> {
                    intent = Intent(activity, WallpaperSettingsActivityForApp::class.java)
                    // Tells the wallpaper settings screen that it was opened from inside the app.
                    intent.putExtra("inApp", true)
                    intent.flags = intent.flags or FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, 3)
                    return true
                }
                "weather" -> {
                    intent = Intent(activity, WeatherSettingsActivity::class.java)
                    intent.flags = intent.flags or FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, 4)
                    return true
                }
                "widgets" -> {
                    startActivity(Intent(activity, WidgetSettingsActivity::class.java))
                    return true
                }
                else -> {
                    return false
                }
            }
        }

        /**
         * Results are ignored unless the activity reports isAsyncReady. A matching result closes
         * this activity and passes a code up: advanced results 5 or 8 and wallpaper result 7 pass
         * through unchanged, weather result 1 becomes 11, and store result 13 passes through. Any
         * other result keeps the settings screen open.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val activity = requireActivity() as YoActivity
            if (activity.isAsyncReady()) {
                when (requestCode) {
                    1 -> {
                        if (resultCode == 5
                            || resultCode == 8) {
                            activity.setResult(resultCode)
                            activity.finish()
                        }
                    }
                    3 -> {
                        if (resultCode == 7) {
                            activity.setResult(resultCode)
                            activity.finish()
                        }
                    }
                    4 -> {
                        if (resultCode == 1) {
                            activity.setResult(11)
                            activity.finish()
                        }
                    }
                    5 -> {
                        if (resultCode == 13) {
                            activity.setResult(13)
                            activity.finish()
                        }
                    }
                }
            }
        }

        /**
         * Starts the store flow from the hosting activity through
         * StoreLauncher.openStoreForResult; triggered by the page's settings-changed callback set
         * in buildModel.
         */
        private fun openSoundSettings() {
            val activity = requireActivity()
            StoreLauncher.openStoreForResult(activity, 0, -1)
        }

    }

    companion object {
        private val debugLogging = MpLogger.rd
    }
}
