/*
 * Offers to move photo landscapes through a StoragePermissionWizard in migration mode, and starts
 * a MoveLandscapesTask when the wizard returns OK. canShowMigrationWizard gates it on platform
 * level, an enabled option, a 24-hour pause, the read permission and existing landscapes. The
 * result listener stores the show-again choice and dismisses the guide.
 */
package app.guide

import android.content.Context
import android.os.Build
import debug.Assert
import app.menu2.StoragePermissionWizard
import app.menu2.TaskMode
import device.PermissionUtils as PermissionUtil
import photo2.PhotoLandscapeHelper
import time.TimeUtils
import landscape.migration.MoveLandscapesTask
import rs.core.event.ChangeListener
import tutorial.TimedGuide
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import java.io.File

class MigrationGuide(host: AndroidGuideChain) : TimedGuide(host) {
    private var wizard: StoragePermissionWizard? = null

    private val wizardListener: ChangeListener<Any> = object : ChangeListener<Any> {
        // A cancelled guide returns before dismiss, so no migration starts even when the result is
        // OK.
        fun onResult(result: StoragePermissionWizard.WizardResult) {
            AppOptions.getMigrationOptions().setEnabled(checkNotNull(wizard).isShowAgain)
            wizard = null
            if (cancelled) return
            dismiss()
            if (result == StoragePermissionWizard.WizardResult.OK) {
                startMigrationThread()
            }
        }

        override fun onEvent(event: Any) {
            onResult(event as StoragePermissionWizard.WizardResult)
        }
    }

    override fun onTimerLaunched() {
        // A second launch while a wizard is still held trips this assertion.
        Assert.assertNull(wizard, "Wizard NOT null")
        val fragment = (host as AndroidGuideChain).getMainFragment()
        val wizard = StoragePermissionWizard(
            fragment,
            fragment.activityResultController
        )
        wizard.resultEvent.add(wizardListener)
        wizard.start(TaskMode.MIGRATION)
        this.wizard = wizard
        // This shown time starts the 24-hour pause checked in canShowMigrationWizard.
        AppOptions.getMigrationOptions().setLastShownTime(TimeUtils.now())
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        // Cancelling the guide also cancels the open wizard.
        if (cancelled) {
            val wizard = wizard
            wizard?.cancel()
            this.wizard = null
        }
    }

    private fun startMigrationThread() {
        MoveLandscapesTask().start()
    }

    companion object {
        fun canShowMigrationWizard(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }
            val options = AppOptions
            if (!options.getMigrationOptions().isEnabled()) {
                return false
            }
            if (AppPreferences.isLandscapeMovedToStorage()) {
                return false
            }
            val now = TimeUtils.now()
            val lastCheckTime = options.getMigrationOptions().getLastShownTime()
            if (!TimeUtils.isUnset(lastCheckTime)) {
                val period = now - lastCheckTime
                // 24 * 3600 * 1000 = 86,400,000 ms; for example, a wizard shown 20 hours ago
                // blocks, and one shown 30 hours ago passes.
                if (period < 24 * 3600 * 1000L) {
                    return false
                }
            }
            if (!PermissionUtil.isGranted(context, "android.permission.READ_EXTERNAL_STORAGE")) {
                return false
            }
            val helper = PhotoLandscapeHelper(context)
            val dir = helper.getDirectoryPath(1)
            // An empty landscape directory turns the option off, so later calls stop at the
            // enabled check before reaching the file system.
            if (PhotoLandscapeHelper.listLandscapes(File(dir)).isEmpty()) {
                options.getMigrationOptions().setEnabled(false)
                return false
            }
            return true
        }
    }
}
