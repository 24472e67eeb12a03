/*
 * Checks that PermissionChecker reports STORAGE as granted only after the system grants
 * WRITE_EXTERNAL_STORAGE. The same checker first answers false and then true, so the grant is read
 * again on each call.
 */
package permissions

import android.Manifest
import app.permission2.PermissionType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionCheckerTest {
    @Test
    fun storageIsGrantedOnlyOnceTheSystemGrantsIt() {
        val app = RuntimeEnvironment.getApplication()
        val checker = PermissionChecker(app)
        assertFalse(checker.isGranted(PermissionType.STORAGE))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(checker.isGranted(PermissionType.STORAGE))
    }
}
