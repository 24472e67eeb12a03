package camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** The camera capture intent of the landscape wizard. */
object CameraIntentFactory {
    /** Captures a photo into [uri]; null when no camera app can take it. */
    fun createIntent(activity: Activity, uri: Uri): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (intent.resolveActivity(activity.packageManager) == null) return null
        return intent
    }
}
