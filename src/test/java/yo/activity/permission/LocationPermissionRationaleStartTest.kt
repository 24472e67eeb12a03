/*
 * Resolves the platform's permission-usage intent for the location group against the app's own
 * package, then builds whichever activity answers it and reads its text. The target comes from the
 * package manager, not a fixed class. The test therefore holds as long as some activity declares
 * the filter and is guarded by the permission only the system holds.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication

/** The system's permission settings ask the app why it uses location (VIEW_PERMISSION_USAGE, the permission group). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LocationPermissionRationaleStartTest {
    @Test
    fun theSettingsLinkShowsTheLocationRationale() {
        StartTest.prepare()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, Manifest.permission_group.LOCATION)
        // resolveActivity returns null when nothing in the package handles this action, so the !!
        // fails the test here, before any activity is built.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // only the system, which holds this permission, may open it
        assertEquals(Manifest.permission.START_VIEW_PERMISSION_USAGE, target.permission)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target.name) as Class<android.app.Activity>, intent).setup().get()
        val text = activity.findViewById<TextView>(R.id.text1)
        // The text may be filled after setup returns, so the check waits until it is non-empty
        // before comparing.
        StartTest.runUntil { text.text.isNotEmpty() }
        assertEquals("Get accurate weather forecast right for your location.", text.text.toString())
    }
}
