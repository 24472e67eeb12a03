package app.background

import app.store.CoreModel
import app.store.StoreType
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        first.start()
        val id = AppPreferences.getClientId()
        assertTrue(first.isFinished)
        assertTrue(id!!.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))

        InstallationIdTask().start()
        assertEquals(id, AppPreferences.getClientId())
    }
}
