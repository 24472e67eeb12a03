/*
 * Builds a showcase view over a target view, with the translated prompt and the app's primary
 * colour as the mask, and calls back when it is dismissed.
 */
package app.tutorial2

import i18n.Localizer
import app.res.ColorRes
import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import app.ui.intent.DimensionUtils
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object CreateLandscapeShowcase {
    /**
     * Lets Java callers reach buildShowcase as a static method on CreateLandscapeShowcase rather
     * than through its INSTANCE field.
     */
    @JvmStatic
    fun buildShowcase(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val ctx = activity
        // The colour is resolved against the activity through ContextCompat, so the call works
        // across API levels.
        val primaryColor = ContextCompat.getColor(ctx, ColorRes.primary)

        // f receives half of 48dp after rounding to pixels. Only onShowcaseDismissed forwards to
        // onDismiss, and onShowcaseDisplayed does nothing.
        val showcaseView = MaterialShowcaseView.Builder(activity)
            .setTarget(target)
            .setContentText(Localizer.translate("Create landscape from your photo"))
            .setMaskColour(primaryColor)
            .h(true)
            .c(true)
            .b(true)
            .f(DimensionUtils.dpToPxRounded(ctx, 48) / 2)
            .setListener(object : IShowcaseListener {
                override fun onShowcaseDisplayed(showcase: MaterialShowcaseView) {
                }

                override fun onShowcaseDismissed(showcase: MaterialShowcaseView) {
                    onDismiss()
                }
            })
            .build()
        return showcaseView
    }
}
