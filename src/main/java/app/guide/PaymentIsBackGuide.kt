/*
 * Shows a dialog telling free-edition users with a temporary unlimited grant that paying works
 * again, with a button leading to the store. shouldShowPaymentBack is the gate. It requires the
 * free edition, a temporary unlimited user without the unable-to-pay flag, the interval passed
 * since the last showing, and the remote config flag "payment_is_back_ru". Each time the timer
 * fires, onTimerLaunched counts down a shared counter in AppOptions.paymentState and stamps the
 * showing time, then shows the dialog. Dismissing the dialog finishes the guide.
 */
package app.guide

import i18n.Localizer
import time.TimeUtils
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import app.util.Clock
import app.store.CoreModel
import store.StoreLauncher
import rs.core.MpLogger
import tutorial.TimedGuide
import analytics.Analytics
import report.ErrorReporter
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.app.R

/**
 * Russian payments are back. Show dialog to go to Store.
 */
class PaymentIsBackGuide(host: AndroidGuideController) : TimedGuide(host) {

    companion object PaymentIsBackHelper {
        /**
         * MpLogger.rd selects the short interval, letting the dialog repeat every 10 seconds
         * instead of once a day.
         */
        private val checkIntervalMs = if (MpLogger.rd) 10000L else 86400000L // 10 sec / 24 hours

        fun shouldShowPaymentBack(): Boolean {
            if (!CoreModel.isFreeEdition()) return false
            if (YoModel.billingModel.isTemporaryUnlimitedUser() && !YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu) {
                val now = TimeUtils.now()
                val lastShownTime = AppOptions.paymentState.lastShownTime
                if (!TimeUtils.isUnset(lastShownTime)
                    && now - lastShownTime < checkIntervalMs
                ) return false
                val model = YoModel
                // The temporary-unlimited test is repeated through billingController.model, so
                // both model paths must report it before the remote flag counts.
                if (model.billingController.model.isTemporaryUnlimitedUser() && model.remoteConfig.getBoolean("payment_is_back_ru")) {
                    return true
                }
            }
            return false
        }
    }

    /** Time when dialog was shown. */
    private var lastShownTime = 0L

    private fun isTrialExpired(): Boolean {
        val countdown = AppOptions.paymentState.countdown
        val lastShownTime = AppOptions.paymentState.lastShownTime
        // Reads the state onTimerLaunched has just written. A countdown at or below 0 after at
        // least one showing selects the ended-access title.
        return countdown <= 0 && !TimeUtils.isUnset(lastShownTime)
    }


    private fun showPaymentBackDialog() {
        Analytics.logEvent("warn_payment_is_back_ru", null)

        val controller = host as AndroidGuideController
        @Suppress("MaxLineLength")
        val title = if (isTrialExpired()) "ВРЕМЕННЫЙ доступ ко всем функциям завершен" else "Бесплатный период заканчивается"
        val builder = AlertDialog.Builder(controller.getMainFragment().requireActivity())
        val body = SpannableStringBuilder().also {
            it.append(
                "\n" +
                "Возможность оплаты вернулась. " +
                "\n\n" +
                "Оформите подписку сейчас и пользуйтесь YoWindow без ограничений." +
                "\n\n" +
                "Спасибо за поддержку проекта!\n"
            )
        }
        builder.setTitle(title)
        builder.setMessage(body)
        builder.setIcon(R.drawable.ic_yowindow_circle)
        builder.setCancelable(true)
        builder.setPositiveButton(Localizer.localize("Next"),
            { dialog, which -> onNextClick(controller, dialog, which) })
        builder.setOnDismissListener { dialog -> onDialogDismissed(this, dialog) }
        val dialog = builder.create()
        lastShownTime = Clock.now()
        dialog.show()
    }

    private fun onNextClick(controller: AndroidGuideController, dialog: DialogInterface, which: Int) {
        val activity = controller.getMainFragment().requireActivity()
        // The positive button also dismisses the dialog, so the store opens and the guide finishes
        // through onDialogDismissed.
        StoreLauncher.openStoreForResult(activity, 0, 23)
    }

    private fun onDialogDismissed(guide: PaymentIsBackGuide, dialog: DialogInterface) {
        guide.finish()
    }

    override fun onTimerLaunched() {
        val now = TimeUtils.now()
        // The first showing starts the countdown at 7, and each later showing takes one off.
        // Example: the 8th showing takes it from 1 to 0, which turns the temporary unlock off. A
        // 9th showing would reach -1, which is reported but still shown.
        if (TimeUtils.isUnset(AppOptions.paymentState.lastShownTime)) {
            // set initial countdown value
            AppOptions.paymentState.countdown = 7
        } else {
            AppOptions.paymentState.countdown--
            if (AppOptions.paymentState.countdown <= 0) {
                // end the temporary unlock
                YoModel.billingController.model.isTemporaryUnlocked = false
            }
            if (AppOptions.paymentState.countdown < 0) {
                ErrorReporter.reportError(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        AppOptions.paymentState.lastShownTime = now
        showPaymentBackDialog()
    }
}
