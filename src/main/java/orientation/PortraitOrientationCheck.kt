/*
 * Counts as granted only while the current resource configuration's orientation equals 1, checked
 * again on each call.
 */
package orientation

import android.content.Context
import app.permission2.GrantCheck

class PortraitOrientationCheck(private val context: Context) : GrantCheck() {
    override fun isGranted(): Boolean {
        val configuration = this.context.resources.configuration
        return configuration.orientation == 1
    }
}
