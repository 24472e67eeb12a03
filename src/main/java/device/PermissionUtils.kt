package device

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Asks the system whether the app holds a permission. */
object PermissionUtils {
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
