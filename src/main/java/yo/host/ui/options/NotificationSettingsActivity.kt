/*
 * Shows the notification options screen: NotificationSettingsActivity hosts one preference
 * fragment whose switches and theme list mirror NotificationOptions. On start, the fragment copies
 * NotificationOptions into the rows and registers itself as their listener. It then enables or
 * flags rows from the app-wide notification state and each channel's state. Every click, theme
 * change and pause writes all row values back into NotificationOptions and saves YoModel.options.
 * On API 33 and later, the disabled banner asks for POST_NOTIFICATIONS, and the result refreshes
 * the screen and can open NotificationPermissionDialog.
 */
package yo.host.ui.options

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.permission2.ResultHandler
import app.ui.dialog.NotificationPermissionDialog
import app.background.AppHost
import i18n.Localizer
import debug.Assert
import app.alarm.NotificationOptions
import permissions.PermissionUiController
import rs.core.p
import app.resources.BaseSettingsFragment
import app.resources.SettingsActivityBase
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Settings activity whose only content is NotificationSettingsFragment; the argument bundle is not
 * used.
 */
class NotificationSettingsActivity : SettingsActivityBase() {
    override fun createInitialFragment(argument: Bundle?): Fragment {
        return NotificationSettingsFragment()
    }

    class NotificationSettingsFragment : BaseSettingsFragment() {
        /**
         * The theme and view rows are shown only below Android 10 (API 29); this flag is read
         * once, when the fragment is constructed.
         */
        private val isBeforeQ = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        /**
         * Maps the channel id given to Assert.isChannelEnabled and
         * Assert.openNotificationChannelSettings to the key of the switch that channel gates. Each
         * switch also has a banner keyed "alert_" plus that key, so channel "warnings" pairs with
         * switch "umbrella" and banner "alert_umbrella". As a HashMap, its iteration order is not
         * the declaration order.
         */
        private val prefKeys = hashMapOf(
            "landscapes" to "enable_landscape_notification",
            "warnings" to "umbrella",
            "temperature_notification" to "temperature_leap",
            "alerts" to "alerts",
            "prima" to "show",
        )
        /**
         * Tracks pending permission requests by request code and dispatches their results;
         * released in onDestroy.
         */
        private val permissionHelper = PermissionUiController(this)
        /**
         * Runs after the POST_NOTIFICATIONS request started from the disabled banner. The screen
         * and the ongoing notification service are refreshed first, whatever the outcome, so a
         * grant takes effect before any dialog could appear.
         */
        private val permissionCallback = object : ResultHandler() {
            override fun handleResult(grantResults: IntArray) {
                updateNotificationPreferences()
                AppHost.ongoingNotificationService?.onPermissionGranted()
                // An empty result array is handled like a refusal and leads to the permission
                // dialog.
                if (grantResults.size == 0) {
                    p("onPostNotificationPermissionCallback(), grantResults are empty")
                    openSystemNotificationSettings()
                    return
                }
                // Only one permission is requested, so the first entry is its result.
                val resultCode = grantResults[0]
                p("onPostNotificationPermissionCallback(), resultCode=$resultCode")
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    openSystemNotificationSettings()
                }
            }
        }

        /**
         * Copies every row into NotificationOptions and persists them with YoModel.options.save().
         * The "show" row is cast without a null check, so it must exist. The other rows are
         * optional: the status bar temperature row, for example, is removed on API 26 and later.
         * The ongoing service is told about the change right after the main toggle is written,
         * before the remaining options are stored.
         */
        private fun saveSettings() {
            val prima = findPreference<SwitchPreferenceCompat>("show") as SwitchPreferenceCompat
            NotificationOptions.isEnabled2 = prima.isChecked
            AppHost.ongoingNotificationService?.onOptionsChanged()

            val showOnLockScreen = findPreference("show_on_lock_screen") as SwitchPreferenceCompat?
            if (showOnLockScreen != null) {
                NotificationOptions.isEnableOnLockScreen = showOnLockScreen.isChecked
            }

            val alerts = findPreference("alerts") as SwitchPreferenceCompat?
            if (alerts != null) {
                NotificationOptions.alertsOptions.isEnabled = alerts.isChecked
            }

            val umbrella = findPreference("umbrella") as SwitchPreferenceCompat?
            if (umbrella != null) {
                NotificationOptions.rainOptions.isEnabled = umbrella.isChecked
            }

            val temperatureLeap = findPreference("temperature_leap") as SwitchPreferenceCompat?
            if (temperatureLeap != null) {
                NotificationOptions.temperatureLeapOptions.isEnabled = temperatureLeap.isChecked
            }

            val showTemperatureInStatusBar =
                findPreference("show_temperature_in_status_bar") as SwitchPreferenceCompat?
            if (showTemperatureInStatusBar != null) {
                NotificationOptions.temperatureOptions.isEnabled =
                    showTemperatureInStatusBar.isChecked
            }

            val showForecast = findPreference("show_forecast") as SwitchPreferenceCompat?
            if (showForecast != null) {
                NotificationOptions.isForecastEnabled = showForecast.isChecked
            }

            val enableLandscapeNotification =
                findPreference("enable_landscape_notification") as SwitchPreferenceCompat?
            if (enableLandscapeNotification != null) {
                NotificationOptions.isEnableLandscapeNotifications = enableLandscapeNotification.isChecked
            }

            // If the theme list has no selected value, NotificationOptions.theme is left
            // unchanged.
            val theme = findPreference("theme") as ListPreference?
            if (theme != null && theme.value != null) {
                NotificationOptions.theme = theme.value
            }

            YoModel.options.save()
        }

        /**
         * Applies the system notification state to the screen in two stages. If app notifications
         * are off, the "notifications_disabled" banner is shown, every mapped switch and the
         * status bar rows are disabled, and the method returns. Otherwise each channel is checked:
         * a disabled channel shows its "alert_" banner, which opens that channel's settings when
         * tapped, and its switch is disabled.
         */
        private fun updateNotificationPreferences() {
            val activity = requireActivity()
            val enabled = Assert.areNotificationsEnabled(activity)

            val disabledPref = findPreference<AlertPreference>("notifications_disabled") as AlertPreference
            disabledPref.isVisible = !enabled
            if (!enabled) {
                disabledPref.setAlertMessage(Localizer.localize("Notifications disabled"))
                // This generic label is replaced on API 33 and later, where tapping the banner
                // requests the permission instead of opening settings.
                disabledPref.setAlertButton(Localizer.format("Open {0}", Localizer.localize("Notification Settings")))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    disabledPref.setAlertButton(Localizer.localize("Enable notifications"))
                }
                disabledPref.action = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Request code 1 is the code that onRequestPermissionsResult later checks
                        // with permissionHelper.hasCallback.
                        permissionHelper.requestWithCallback(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
                    } else {
                        Assert.openNotificationSettings(requireActivity())
                    }
                }
            }
            for (pref in prefKeys.values) {
                val p = findPreference<Preference>(pref) as Preference
                p.isEnabled = enabled
            }
            setStatusBarOptionsEnabled(enabled)

            // map user preferences
            if (!enabled) return

            // Reached only when app notifications are on. When they are off, this loop is skipped,
            // so channel banners keep their earlier visibility, which is hidden after
            // loadSettingsIntoPreferences.
            for (key in prefKeys.keys ) {
                val enabled2 = Assert.isChannelEnabled(activity, key)
                val prefKey = checkNotNull(prefKeys[key])
                val pref = findPreference<AlertPreference>("alert_" + prefKey) as AlertPreference
                pref.isVisible = !enabled2
                if (!enabled2) {
                    pref.action = { Assert.openNotificationChannelSettings(requireActivity(), key) }
                }
                val settingPref = findPreference<Preference>(prefKey) as Preference
                settingPref.isEnabled = enabled2
                // The "prima" channel also gates the status bar rows, so turning it off greys out
                // the lock screen, forecast and status bar temperature rows.
                if (prefKey == "show") {
                    setStatusBarOptionsEnabled(enabled2)
                }
            }
        }

        /**
         * Enables or disables the rows that shape the ongoing notification. Rows that are missing
         * are skipped, since the status bar temperature row is removed on API 26 and later.
         */
        private fun setStatusBarOptionsEnabled(enabled: Boolean) {
            val options = arrayOf(
                "show_on_lock_screen",
                "show_forecast",
                "show_temperature_in_status_bar"
            )
            for (key in options) {
                val pref = findPreference<Preference>(key)
                if (pref != null) {
                    pref.isEnabled = enabled
                }
            }
        }

        /**
         * Sets the theme list's localized labels, its default from NotificationOptions.theme, and
         * its visibility, which holds only below Android 10.
         */
        private fun setupThemePreference() {
            val themePref = findPreference<ListPreference>("theme") as ListPreference
            themePref.title = Localizer.localize("Theme")
            themePref.entries = getThemeOptions()
            themePref.dialogTitle = Localizer.localize("Theme")
            themePref.setDefaultValue(NotificationOptions.theme)
            themePref.isVisible = isBeforeQ
        }

        private fun getThemeOptions(): Array<CharSequence> {
            return arrayOf(
                Localizer.localize("Default"),
                Localizer.localize("Day"),
                Localizer.localize("Night")
            )
        }

        /**
         * Shows NotificationPermissionDialog over the current activity; used when the permission
         * request is refused or returns no result.
         */
        private fun openSystemNotificationSettings() {
            val activity = requireActivity()
            NotificationPermissionDialog(activity).show()
        }

        /**
         * Inflates R.xml.notification_settings and sets localized titles and summaries.
         * updateNotificationPreferences runs once here, before any option values are loaded, and
         * runs again in onStart.
         */
        override fun onSettingsCreated(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.notification_settings)

            updateNotificationPreferences()

            val root = findPreference<PreferenceScreen>("root") as PreferenceScreen

            var pref = findPreference<Preference>("show") as Preference
            pref.title = Localizer.localize("Ongoing notification")
            // On API 26 and later the ongoing notification also carries the status bar
            // temperature, so its summary says so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pref.summary = Localizer.localize("Temperature in Status Bar")
            }

            pref = findPreference<Preference>("show_forecast") as Preference
            pref.title = Localizer.localize("Weather forecast")
            // Free licenses see a full-version note under the forecast row.
            if (YoModel.licenseManager.isFree) {
                pref.summary = Localizer.localize("Available in Full Version")

            }

            pref = findPreference<Preference>("show_on_lock_screen") as Preference
            pref.title = Localizer.localize("Show on Lock Screen")

            pref = findPreference<Preference>("show_temperature_in_status_bar") as Preference
            pref.title = Localizer.localize("Temperature in Status Bar")
            pref.summary = Localizer.localize("Show temperature for \"Home\" location")
            // From API 26 the separate status bar temperature row is removed from its parent.
            // Later lookups of this key return null, which is why those lookups are null-checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val parent = pref.parent
                    ?: error("Required value was null.")
                parent.removePreference(pref)
            }
            pref = findPreference<Preference>("warnings") as Preference
            pref.title = Localizer.localize("Warnings")

            pref = findPreference<Preference>("alerts") as Preference
            pref.title = Localizer.localize("Severe weather")
            pref.summary = Localizer.localize("Hurricane, flood, earthquake and so on")

            pref = findPreference<Preference>("umbrella") as Preference
            pref.title = Localizer.localize("Umbrella reminder")
            pref.summary = Localizer.localize("Rain warning in the morning")

            pref = findPreference<Preference>("temperature_leap") as Preference
            pref.title = Localizer.localize("Sudden warming or cooling")

            pref = findPreference<Preference>("enable_landscape_notification") as Preference
            pref.title = Localizer.localize("New landscapes added")

            pref = findPreference<Preference>("view") as Preference
            pref.title = Localizer.localize("View")
            // The view row follows the same rule as the theme list and is shown only below Android
            // 10.
            pref.isVisible = isBeforeQ

            setupThemePreference()
        }

        /**
         * Handles only the theme list: it stores the new value, shows the matching entry label as
         * the summary, and saves all settings. Returning true accepts the change for every
         * preference type.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            if (preference is ListPreference) {
                preference.value = newValue as String
                preference.summary = preference.entry
                saveSettings()
            }
            return true
        }

        /**
         * Runs when a row is clicked. Clicking "show" enables or disables its dependent status bar
         * rows to match the switch's checked state, and every click saves all settings.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            if ("show".equals(preference.key, ignoreCase = true)) {
                val enabled = (preference as SwitchPreferenceCompat).isChecked
                setStatusBarOptionsEnabled(enabled)
            }
            saveSettings()
            return true
        }

        override fun onDestroy() {
            super.onDestroy()
            permissionHelper.release()
        }

        /**
         * Saves before super.onPause, so switch states are persisted whenever the screen is left.
         */
        override fun onPause() {
            saveSettings()
            super.onPause()
        }

        /**
         * Forwards results only for request codes that permissionHelper holds a callback for, such
         * as code 1 from the disabled banner.
         */
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            if (!permissionHelper.hasCallback(requestCode)) {
                return
            }
            permissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
        }

        /**
         * Each start reloads values and re-reads the system state, so changes made in system
         * settings while away are shown on return. Loading must come first: it hides all banners,
         * and the update then shows the ones needed.
         */
        override fun onStart() {
            super.onStart()
            val activity = requireActivity()
            activity.title = Localizer.localize("Notifications")

            loadSettingsIntoPreferences()
            updateNotificationPreferences()
        }

        /**
         * Hides the disabled banner and every channel banner, giving each channel banner a generic
         * message. It then copies NotificationOptions into each row and registers this fragment as
         * the click listener; the theme list uses the change listener instead. Rows absent from
         * the screen are skipped.
         */
        private fun loadSettingsIntoPreferences() {
            val disabledPref = findPreference<AlertPreference>("notifications_disabled") as AlertPreference
            disabledPref.isVisible = false
            for (key in prefKeys.values) {
                val alertPref = findPreference<AlertPreference>("alert_$key") as AlertPreference
                alertPref.isVisible = false
                alertPref.setAlertMessage(Localizer.localize("Notification disabled"))
            }

            var pref = findPreference<SwitchPreferenceCompat>("show") as SwitchPreferenceCompat
            pref.isChecked = NotificationOptions.isEnabled2
            pref.onPreferenceClickListener = this

            val showOnLockScreen = findPreference("show_on_lock_screen") as SwitchPreferenceCompat?
            if (showOnLockScreen != null) {
                showOnLockScreen.isChecked = NotificationOptions.isEnableOnLockScreen
                showOnLockScreen.onPreferenceClickListener = this
            }

            val temperatureStatusBar = findPreference("show_temperature_in_status_bar") as SwitchPreferenceCompat?
            if (temperatureStatusBar != null) {
                temperatureStatusBar.isChecked = NotificationOptions.temperatureOptions.isEnabled
                temperatureStatusBar.onPreferenceClickListener = this
            }

            val showForecast = findPreference("show_forecast") as SwitchPreferenceCompat?
            if (showForecast != null) {
                showForecast.isChecked = NotificationOptions.isForecastEnabled
                showForecast.onPreferenceClickListener = this
            }

            val alerts = findPreference("alerts") as SwitchPreferenceCompat?
            if (alerts != null) {
                alerts.isChecked = NotificationOptions.alertsOptions.isEnabled
                alerts.onPreferenceClickListener = this
            }

            val umbrella = findPreference("umbrella") as SwitchPreferenceCompat?
            if (umbrella != null) {
                umbrella.isChecked = NotificationOptions.rainOptions.isEnabled
                umbrella.onPreferenceClickListener = this
            }

            val temperatureLeap = findPreference("temperature_leap") as SwitchPreferenceCompat?
            if (temperatureLeap != null) {
                temperatureLeap.isChecked = NotificationOptions.temperatureLeapOptions.isEnabled
                temperatureLeap.onPreferenceClickListener = this
            }

            val theme = findPreference("theme") as ListPreference?
            if (theme != null) {
                theme.value = NotificationOptions.theme
                theme.onPreferenceChangeListener = this
               // The summary shows the label of the selected entry; ListPreference returns null
               // for it when the stored theme matches no entry value.
               theme.summary = theme.entry
            }

            val enableLandscapeNotification = findPreference("enable_landscape_notification") as SwitchPreferenceCompat?
            if (enableLandscapeNotification != null) {
                enableLandscapeNotification.isChecked = NotificationOptions.isEnableLandscapeNotifications
                enableLandscapeNotification.onPreferenceClickListener = this
            }

        }

        companion object
    }
}
