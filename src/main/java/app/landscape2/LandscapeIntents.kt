package app.landscape2

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import app.eraser.LandscapeResult

object LandscapeIntents {
    /**
     * Creates intent that can be passed to an activity to open or edit a landscape.
     *
     * @param context context of the intent caller.
     * @param uri landscape file uri.
     * @param extras optional bundle with extra parameters.
     *
     * @return the created intent.
     */
    @JvmStatic
    fun buildOpenIntent(context: Context, uri: Uri, extras: Bundle?): Intent {
        // Builds an intent for this app only, matching the open-landscape action and the landscape
        // MIME type.
        val intent = Intent()
        intent.setAction("yo.skyeraser.ACTION_OPEN_LANDSCAPE")
        intent.setPackage(context.packageName)
        intent.setDataAndType(uri, "application/yowindow")
        // For file URIs the intent is made explicit by resolving it against this package first;
        // infos[0] throws if no activity in the app matches the action and type.
        if (checkNotNull(uri.scheme).startsWith("file")) {
            val infos: List<ResolveInfo> =
                context.packageManager.queryIntentActivities(
                    intent, 0
                )
            val activity: String = infos[0].activityInfo.name
            val packageName = context.packageName
            intent.setClassName(packageName, activity)
        }
        extras?.let { intent.putExtras(it) }
        return intent
    }

    @JvmStatic
    fun parseLandscapeResult(data: Intent): LandscapeResult {
        val result = LandscapeResult()
        // A missing data URI becomes the string "null", not a null uri.
        result.landscapeId = (data.getData() as Uri?).toString()
        // Both flags default to false when the extra is absent.
        result.landscapeUpdated =
            data.getBooleanExtra("param_landscape_updated", false)
        result.newLandscape =
            data.getBooleanExtra("param_new_landscape", false)
        return result

    }
}
