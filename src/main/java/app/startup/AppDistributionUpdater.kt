/*
 * Installs a billing factory that reports billing as unsupported, and runs an in-app update check
 * guarded by the shared AppHost.isPendingLaunch flag. checkForUpdates sets the flag before asking
 * Firebase App Distribution for a new release. The success and failure callbacks clear it, so a
 * call made while a check is running returns at once.
 */
package app.startup

import app.background.AppHost
import app.background.UnsupportedBillingServiceFactory
import app.navigation.MainFragment
import com.google.firebase.appdistribution.FirebaseAppDistribution
import com.google.firebase.appdistribution.FirebaseAppDistributionException
import com.google.firebase.appdistribution.UpdateProgress
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

/**
 * Checks for new releases via Firebase App Distribution and sets up the billing service factory.
 */
object AppDistributionUpdater {

    fun setupBillingFactory() {
        YoModel.billingServiceFactory = UnsupportedBillingServiceFactory()
    }

    fun checkForUpdates(fragment: MainFragment) {
        val appHost = AppHost
        // Returns early while the flag is set, so a call made during a running check starts no
        // second one.
        if (appHost.isPendingLaunch) return

        appHost.isPendingLaunch = true
        val firebaseAppDistribution = FirebaseAppDistribution.getInstance()
        if (!AppOptions.getBuildOptions().isUpdateEnabled()) return
        firebaseAppDistribution
            .updateIfNewReleaseAvailable()
            .addOnProgressListener(::onUpdateProgress)
            .addOnSuccessListener(::onUpdateSuccess)
            .addOnFailureListener(::onUpdateFailure)
    }

    private fun onUpdateFailure(e: Exception) {
        val appHost = AppHost
        // Clearing the flag on failure, as onUpdateSuccess does on success, lets a later call
        // start a new check.
        appHost.isPendingLaunch = false

        if (e is FirebaseAppDistributionException) {
            val firebaseErrorCode = e.getErrorCode()
            when (firebaseErrorCode) {
                FirebaseAppDistributionException.Status.NOT_IMPLEMENTED -> {}
                else -> {}
            }
        }
    }

    private fun onUpdateSuccess(void: Void?) {
        val appHost = AppHost
        appHost.isPendingLaunch = false
    }

    private fun onUpdateProgress(updateProgress: UpdateProgress) {

    }

}
