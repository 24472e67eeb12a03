/*
 * Applies an icon set to an image view in a RemoteViews. It sets the set's color filter and alpha,
 * may swap the requested drawable, and then sets the resource.
 */
package widget

import app.thumbnail.DrawableResources
import android.widget.RemoteViews
import app.widget3.RemoteViewsUtils

object WidgetIcons {
    val defaultIconRes: Int = DrawableResources.defaultIcon

    fun applyIconSet(rv: RemoteViews, id: Int, iconSetId: String, iconRes: Int) {
        // Reassigned by the set branches; whatever value remains goes to setImageViewResource.
        var iconRes = iconRes
        // "shape" and "colorBright" sets swap some icons for their own variants
        if ("shape" == iconSetId) {
            // The shape set uses filter -1 and alpha 204, and it replaces only shapeIcon.
            RemoteViewsUtils.setColorFilter(rv, id, -1)
            var iconRes2 = iconRes
            if (iconRes2 == DrawableResources.shapeIcon) {
                iconRes2 = DrawableResources.shapeIconVariant
            }
            RemoteViewsUtils.setImageAlpha(rv, id, 204)
            iconRes = iconRes2
        } else if (iconSetId == "colorBright") {
            RemoteViewsUtils.setColorFilter(rv, id, 16777215)
            // The checks run in order on the updated value, and any id from colorRangeFirst to
            // colorRangeLast inclusive becomes brightRangeIcon.
            if (iconRes == DrawableResources.colorIcon1) {
                iconRes = DrawableResources.brightIcon1
            }
            if (iconRes == DrawableResources.colorIcon2) {
                iconRes = DrawableResources.brightIcon2
            }
            if (iconRes == DrawableResources.colorIcon3) {
                iconRes = DrawableResources.brightIcon3
            }
            if (iconRes == DrawableResources.colorIcon4) {
                iconRes = DrawableResources.brightIcon4
            }
            if (iconRes == DrawableResources.colorIcon5) {
                iconRes = DrawableResources.brightIcon5
            }
            if (iconRes == DrawableResources.colorIcon6) {
                iconRes = DrawableResources.brightIcon6
            }
            if (iconRes >= DrawableResources.colorRangeFirst && iconRes <= DrawableResources.colorRangeLast) {
                iconRes = DrawableResources.brightRangeIcon
            }
            if (iconRes == DrawableResources.colorIcon7) {
                iconRes = DrawableResources.brightIcon7
            }
            if (iconRes == DrawableResources.colorIcon8) {
                iconRes = DrawableResources.brightIcon8
            }
            RemoteViewsUtils.setImageAlpha(rv, id, 255)
        } else {
            // Any other set id keeps iconRes unchanged and uses the same filter as colorBright
            // with alpha 255.
            RemoteViewsUtils.setColorFilter(rv, id, 16777215)
            RemoteViewsUtils.setImageAlpha(rv, id, 255)
        }
        rv.setImageViewResource(id, iconRes)
    }
}
