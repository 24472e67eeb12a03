/*
 * Fills the source section of an activity screen from an optional SourceInfo.Source. It shows the
 * section, picks a logo by provider id, and shows the attribution and link text only when they are
 * present. A null source hides the logo, attribution and link, but the section itself is still
 * shown. Views are looked up on the activity, so its layout holding these ids must already be set.
 */
package app.res

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.android.ext.getDrawable
import i18n.Localizer
import links.LinkFormatter
import weather.SourceInfo
import yo.lib.mp.model.ui.AndroidImages

internal object SourceInfoBinder {

    fun bindSource(activity: Activity, sourceInfo: SourceInfo.Source?) {

        val providerId = sourceInfo?.source
        val sourceLayout = activity.findViewById<View>(ViewIds.sourceSection)
        sourceLayout.visibility = View.VISIBLE

        val sourceTypeTextView = activity.findViewById<TextView>(ViewIds.sourceTitle)
        sourceTypeTextView.text = Localizer.localize("Source")
        sourceTypeTextView.visibility = View.GONE

        // Only four provider ids map to a logo name. "nws", any other id and a null id show no
        // logo.
        val logoId: String? = when (providerId) {
            "nws" -> null
            "dwd" -> "dwd_logo"
            "inmet" -> "inmet_logo"
            "gidromet" -> "gidromet_logo"
            "meteo-france" -> "meteo_france_logo"
            else -> null
        }

        val logoView = activity.findViewById<ImageView>(ViewIds.sourceLogo)
        logoView.visibility = if (logoId != null) View.VISIBLE else View.GONE
        logoId?.let {
            logoView.setImageDrawable(
                logoView.getDrawable(
                    AndroidImages.get(it)
                )
            )
        }

        val attributionTextView = activity.findViewById<TextView>(ViewIds.attribution)
        attributionTextView.visibility =
            if (sourceInfo?.attribution != null) View.VISIBLE else View.GONE
        attributionTextView.text = sourceInfo?.attribution

        // For "gidromet" the attribution text is replaced by a fixed string. Visibility was
        // already decided above from sourceInfo.attribution, so with no attribution the fixed text
        // stays hidden.
        if (providerId == "gidromet") {
            attributionTextView.text = "По сведению Гидрометцентра России"
        }

        val linkTextView = activity.findViewById<TextView>(ViewIds.sourceLink)
        linkTextView.visibility = if (sourceInfo?.link == null) View.GONE else View.VISIBLE
        // The text is only set when a link exists. When there is none, the view keeps its old text
        // but is hidden.
        sourceInfo?.link?.let {
            val formattedLink = LinkFormatter.format(it)
            linkTextView.text = formattedLink
        }
    }

}
