/*
 * Tests the landscape storage folder. A stored URI counts as initialized only while a persisted
 * URI permission for it is held. Forgetting the folder clears the URI, releases the permission and
 * fires onMajorChange once. A folder whose setup fails keeps neither its URI nor a permission.
 * Each test starts with installedStorage, which sets the app context and installs a fresh
 * LandscapeStorage that YoStorage then hands back.
 */
package yo.lib.mp.model.landscape.saf

import android.net.Uri
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import permissions.UriPermissions
import rs.core.event.ChangeListener
import yo.core.options.AppOptions
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class LandscapeStorageTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A tree URI from the external storage documents provider, shared by both tests.
     */
    private val uri = "content://com.android.externalstorage.documents/tree/primary%3ALandscapes"

    /** A fresh LandscapeStorage, installed as the app's storage. */
    private fun installedStorage(): LandscapeStorage {
        AppContextHolder.setContext(context)
        YoStorage.setLandscapeStorageAccess(LandscapeStorage())
        return YoStorage.landscapeStorage
    }

    @Test
    fun theFolderCountsOnlyWhileItsPermissionIsHeldAndForgettingItIsAnnounced() {
        val storage = installedStorage()
        AppOptions.setStorageUri(uri)
        // The URI is stored, but without a held permission the storage still reports itself
        // uninitialized.
        assertFalse(storage.isInitialized())
        UriPermissions.takePermission(context, Uri.parse(uri))
        assertTrue(storage.isInitialized())

        var changes = 0
        val listener = ChangeListener<Any?> { changes++ }
        // The notifier is shared, so the listener is removed right after the call; the count then
        // covers only forgetCurrentStorageFolder.
        LandscapeStorageNotifier.onMajorChange.add(listener)
        storage.forgetCurrentStorageFolder()
        LandscapeStorageNotifier.onMajorChange.remove(listener)
        assertEquals(1, changes)
        assertNull(storage.getStorageUri())
        assertFalse(UriPermissions.hasPermission(context, Uri.parse(uri)))
    }

    @Test
    fun aFolderThatCannotBeSetUpKeepsNeitherItsPlaceNorItsPermission() {
        val storage = installedStorage()
        // no documents provider here, so its YoWindow folder cannot be made
        storage.initializeWithUri(uri)
        // After the failed setup, neither the URI nor a permission for it remains.
        assertNull(storage.getStorageUri())
        assertFalse(UriPermissions.hasPermission(context, Uri.parse(uri)))
    }
}
