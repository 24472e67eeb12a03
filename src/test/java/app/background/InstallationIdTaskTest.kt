/*
 * Runs InstallationIdTask and reads the client id it saves in AppPreferences. With CoreModel.store
 * switched, the task finishes at once with a random UUID that a second run keeps. With FirebaseApp
 * started, it finishes later with an id not in that form. CoreModel.store is global, so its value
 * is saved in a field and put back after each test.
 */
package app.background

import android.os.Looper
import app.store.CoreModel
import app.store.StoreType
import app.util.AppContextHolder
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.core.options.AppPreferences

@RunWith(RobolectricTestRunner::class)
class InstallationIdTaskTest {
    private val store = CoreModel.store

    @After
    fun restore() {
        CoreModel.store = store
    }

    @Test
    fun withoutFirebaseARandomIdIsKeptOnceAndNotReplaced() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.store = StoreType.HUAWEI

        val first = InstallationIdTask()
        // On this path start finishes synchronously, since isFinished is already true below.
        first.start()
        val id = AppPreferences.getClientId()
        assertTrue(first.isFinished)
        // The canonical lowercase UUID form: 8-4-4-4-12 hex digits.
        assertTrue(id!!.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))

        InstallationIdTask().start()
        assertEquals(id, AppPreferences.getClientId())
    }

    @Test
    fun theFirebaseAppStartsFromTheAppsValuesAndGivesTheId() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // as RemoteConfigProvider starts it
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val task = InstallationIdTask()
        task.start()
        // Polls up to 50 times at 100 ms, about 5 seconds, idling the main looper each time so
        // work posted there can run.
        for (i in 0 until 50) {
            if (task.isFinished) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(task.isFinished)
        // the installation id, not the random UUID of a failed lookup
        assertFalse(AppPreferences.getClientId()!!.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-.*")))
    }
}
