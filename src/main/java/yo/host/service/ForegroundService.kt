/*
 * Decides whether the ongoing-notification foreground service or a standalone location controller
 * runs. Each trigger, such as options, boot, alarm, permission, host start or activity, calls
 * updateServiceState with a foreground flag and a reason. That method works out isStarting
 * (whether a notification is wanted) and canLaunchService (whether a start is allowed now). If the
 * service is already running, applyServiceState reconciles it with isStarting. Otherwise the
 * method starts the service, drives the controller directly, or retries once AppHost is ready.
 * changeEvent fires whenever lastServiceStarting changes.
 */
package yo.host.service

import app.util.AppContextHolder
import app.util.DeferredTask

import debug.Assert

import app.location.LocationSelector

import app.weather2.ForecastWeather
import app.weather2.PrimaryProvider

import report.ErrorReporter

import config.FeatureFlags

import app.background.AppHost

import app.alarm.NotificationOptions

import app.service.ForegroundServiceExceptions

import runtime.AppRuntime
import a2.DeviceFlags

import core.action.Action

import androidx.core.content.ContextCompat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import rs.core.p
import rs.core.severe
import rs.core.event.EventDispatcher
import rs.core.task.LoadTask

import yo.lib.mp.model.YoModel

/**
 * Controls start and stop of the OngoingNotificationService.
 */
class ForegroundService : Action() {
    /**
     * Becomes true in startForegroundService before the start request, so it means a start was
     * requested, not confirmed; it is cleared on stop or after a caught start failure.
     */
    var serviceRunning: Boolean = false
        private set
    /**
     * The last isStarting value published through changeEvent.
     */
    var lastServiceStarting: Boolean = false
        private set
    /**
     * Only set to true in this class; once set, a launch on higher SDK levels depends only on the
     * two SDK-bounded conditions.
     */
    private var lastStartFailed = false
    val changeEvent: EventDispatcher<Any?> = EventDispatcher<Any?>()

    fun onOptionsLoaded() {
        onOptionsChanged()
    }

    fun onOptionsChanged() {
        updateServiceState(true, "options")
    }

    fun onServiceStartFailed() {
        lastStartFailed = true
        // Passes false for the foreground flag, and with lastStartFailed now true, only the sdkInt
        // <= 30 condition can still allow a launch.
        updateServiceState(false, "serviceStartFailedUnexpectedly")
    }

    fun onHostStart() {
        p("OngoingNotifications", "onHostStart()")
        val locationService = AppHost.locationService
        // Throws IllegalStateException if AppHost has no location service.
        checkNotNull(locationService)
        if (serviceRunning) {
            // The service is up, so its controller has to run as well.
            if (!locationService.started) {
                locationService.start()
            }
        }
        // A host start counts as background.
        updateServiceState(false, "host")
    }

    fun onBootCompleted() {
        p("OngoingNotifications", "onBootCompleted()")
        updateServiceState(true, "boot")
    }

    fun onWeatherDownloadSuccess() {
        // Only logs.
        p("onWeatherDownloadWorkerSuccess()")
    }

    fun onPermissionGranted() {
        updateServiceState(true, "permission")
    }

    fun onStartServiceAlarm() {
        p("OngoingNotifications", "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }

    /**
     * Loads the weather from cache, then updates the service state.
     */
    override fun execute() {
        p("OngoingNotifications", "onActivityStart()")
        // The callback runs at once if the controller is not started; otherwise it runs after the
        // cached loads finish.
        loadWeatherFromCache {
            updateServiceState(true, "activity")
        }
    }

    private fun updateServiceState(isInForeground: Boolean, reason: String) {
        val locationService = AppHost.locationService
        checkNotNull(locationService)
        val isTv = DeviceFlags.isTv
        // Before the options are loaded, the notification counts as wanted; TV, a failed resource,
        // notifications disabled or the feature flag turned off each rule it out.
        val isStarting = !isTv &&
                (!YoModel.options.isLoaded || NotificationOptions.isEnabled2) &&
                AppRuntime.failedResource == null &&
                Assert.areNotificationsEnabled(AppContextHolder.getContext()) &&
                FeatureFlags.ongoingNotificationEnabled

        var canLaunchService: Boolean
        val sdkInt = Build.VERSION.SDK_INT
        p(
            "OngoingNotifications",
            ("updateServiceState: reason=" + reason + ", isStarting=" + isStarting
                    + ", optionsLoaded=" + YoModel.options.isLoaded)
                    + ", isLastServiceStartUnexpectedFailure=" + lastStartFailed
                    + ", isInForeground=" + isInForeground
        )
        val context: Context = AppContextHolder.getContext()
        // For example, on SDK 34 in the foreground with no earlier failure, background location
        // and coarse location granted, a launch is allowed; the same state in the background is
        // not.
        if (sdkInt <= 30
            || sdkInt <= 33 && isInForeground
            || !lastStartFailed && isInForeground
            && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context,
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            )
            && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context,
                "android.permission.ACCESS_COARSE_LOCATION"
            ) ||
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                        context,
                        "android.permission.ACCESS_FINE_LOCATION"
                    ))
        ) {
            canLaunchService = true
        } else {
            canLaunchService = false
        }
        // With the service up, canLaunchService is not consulted; the service is reconciled, the
        // change is published, and the method returns.
        if (serviceRunning) {
            applyServiceState(isStarting, reason)
            if (lastServiceStarting != isStarting) {
                lastServiceStarting = isStarting
                changeEvent.dispatch(null)
            }
            return
        }
        // Neither a launch nor a loaded host: the same arguments are retried when AppHost is
        // ready, and isStarting is recomputed then.
        if (!canLaunchService && !AppHost.isLoadFinished) {
            AppHost.whenReady(DeferredTask { updateServiceState(isInForeground, reason) })
            return
        }
        check(!serviceRunning)
        if (canLaunchService) {
            p("canLaunchService, b=" + isStarting)
            // If a launch is allowed but isStarting is false, nothing is started and the
            // controller is left as it is.
            if (isStarting) {
                // The service takes over from the standalone controller.
                if (locationService.started) {
                    locationService.stop()
                }
                startServiceForReason(reason)
            }
        } else {
            // When the service cannot launch, the controller is driven directly, following
            // isStarting.
            updateStandalone(isStarting)
        }

        if (lastServiceStarting != isStarting) {
            lastServiceStarting = isStarting
            changeEvent.dispatch(null)
        }
    }

    private fun applyServiceState(isStarting: Boolean, reason: String?) {
        // Equal states: when both are true, the controller must be running under the service; when
        // both are false, nothing is done.
        if (serviceRunning == isStarting) {
            if (isStarting) {
                val locationService = AppHost.locationService
                checkNotNull(locationService)
                if (!locationService.started) {
                    ErrorReporter.reportMessage(
                        "Controller is NOT running unexpectedly, while the service is up."
                                + " Try to restart the controller."
                                + " Otherwise notification is stuck with no updates."
                    )
                    // The deferred restart checks serviceRunning and the controller state again
                    // when it runs.
                    AppHost.whenReady(DeferredTask {
                        if (serviceRunning) {
                            if (!locationService.started) {
                                locationService.start()
                            }
                        }
                    })
                } else {
                    locationService.refreshNotification()
                }
            }
        } else {
            if (isStarting) {
                startServiceForReason(reason)
            } else {
                // The controller is stopped first, then the service.
                val locationService = AppHost.locationService
                if (locationService != null) {
                    if (locationService.started) {
                        locationService.stop()
                    }
                }
                stopOngoingService()
            }
        }
    }

    private fun startServiceForReason(reason: String?) {
        val context: Context = AppContextHolder.getContext()
        // Boot and alarm starts come from the background.
        val bootOrAlarm: Boolean = "boot" == reason ||
                "alarm" == reason

        // From SDK S onward a background foreground-service start can throw an
        // IllegalStateException, so only this path catches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && bootOrAlarm) {
            p("OngoingNotifications", "starting service, bootOrAlarm")
            try {
                startForegroundService()

                if ("alarm" == reason) {
                    // A successful start from the alarm is also reported through reportException.
                    ErrorReporter.reportException(RuntimeException("Successfully started service from alarm"))
                }
            } catch (e: IllegalStateException) {
                severe(e)
                if ("alarm" == reason) {
                    ErrorReporter.reportException(RuntimeException("Problem starting service from alarm"))
                } else {
                    ErrorReporter.reportException(e)
                    // Retry through an exact alarm when the foreground start was refused.
                    if (ForegroundServiceExceptions.isForegroundStartNotAllowed(e)) {
                        OngoingNotificationServiceReceiver.Companion.scheduleAlarm(context)
                    }
                }
                // startForegroundService had already set serviceRunning, so both flags are reset
                // to let a later update try again.
                lastServiceStarting = false
                serviceRunning = false
            }

            return
        }

        p("OngoingNotifications", "starting service, regular")

        // Not caught here, so a start failure on this path propagates to the caller.
        startForegroundService()
    }

    private fun startForegroundService() {
        if (serviceRunning) {
            return
        }
        // Set before the start request, so a throwing start leaves it true unless the boot or
        // alarm path resets it.
        serviceRunning = true

        val context: Context = AppContextHolder.getContext()
        // If the service is already alive, no new start is requested, but serviceRunning stays
        // true.
        if (OngoingNotificationService.isRunning) {
            p(
                "OngoingNotifications",
                "OngoingNotificationService is already running"
            )
            return
        }

        val intent = Intent(context, OngoingNotificationService::class.java)
        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun stopOngoingService() {
        p("stopping service")
        // Does nothing when no start was requested, so stopService is not called.
        if (!serviceRunning) return
        serviceRunning = false
        val context: Context = AppContextHolder.getContext()
        val service = Intent(context, OngoingNotificationService::class.java)

        context.stopService(service)
    }

    /**
     * Start\stop controller without using service.
     */
    private fun updateStandalone(isStarting: Boolean) {
        val controller = AppHost.locationService
        checkNotNull(controller)
        p("updateStandalone(), b=" + isStarting + ", controller.isRunning=" + controller.started)
        // When the state already matches, a running controller only refreshes its notification.
        if (controller.started == isStarting) {
            if (isStarting) {
                controller.refreshNotification()
            }
            return
        }
        if (isStarting) {
            controller.start()
        } else {
            controller.stop()
        }
    }

    companion object {
        private fun loadWeatherFromCache(callback: () -> Unit) {
            p("loadWeatherFromCache()")
            val locationService = AppHost.locationService
            checkNotNull(locationService)
            if (!locationService.started) {
                callback.invoke()
                return
            }
            // Loads the weather shown by the notification's location selector.
            val q: LocationSelector = locationService.model.notificationTree
            val m = LoadTask()
            // The current-weather load is always added and the forecast only when enabled; the
            // callback runs once the combined task finishes.
            m.add(q.computeController.currentWeather.createLoadTask(true, 300000L, false))
            if (NotificationOptions.isForecastEnabled) {
                m.add(ForecastWeather.ForecastLoadTask(q.computeController.forecastWeather))
            }
            m.setOnFinishCallbackFun {
                p("Weather loaded from cache")
                callback.invoke()
            }
            m.start()
        }
    }
}
