/*
 * Checks that a recent removed through LocationSearchViewModel leaves the location manager and
 * comes back at its old place on undo. A home LocationInfo is put in the repository only when none
 * is there, and two recents are added. The snackbar listener captures the index and item that
 * undoRemove needs. The finally block removes both recents, idles the main looper so queued change
 * work runs, and removes the home only if this test added it.
 */
package yo.location.ui.mp.search

import android.os.Looper
import app.location.CityIdResolver
import app.location.LocationInfo
import app.location.LocationRepository
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LocationSearchViewModelTest {
    @Test
    fun aRemovedRecentComesBackInItsPlaceOnUndo() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val manager = YoModel.locationManager
        // A started manager sends its changes only with the home's info in the repository.
        val homeId = CityIdResolver.denormalize(manager.getHomeId())
        val home = LocationInfo.fromJson("""{"server":{"id":"$homeId","name":"Home","path":"R/Home","latitude":"55.7","longitude":"37.6"}}""")
            .takeIf { LocationRepository.findById(manager.getHomeId()) == null }
        home?.let { LocationRepository.add(it) }
        manager.addRecent("gn:524901")
        manager.addRecent("gn:2643743")
        try {
            val viewModel = LocationSearchViewModel()
            var offered: Pair<Int, LocationListItem>? = null
            viewModel.setSnackbarListener { i, item -> offered = Pair(i, item) }
            viewModel.onViewAttached()
            val row = viewModel.itemAt(2)
            assertEquals("gn:524901", row.locationId)

            viewModel.removeItem(row)
            assertFalse(manager.containsRecent("gn:524901"))
            assertFalse(viewModel.listItems().value.contains(row))
            // The snackbar is offered the removed row's list position, 2, which undo later puts
            // back.
            assertEquals(2, offered!!.first)

            viewModel.undoRemove(offered!!.first, offered!!.second)
            // After undo the recent is back at index 1 of recentIds and at list position 2.
            assertEquals(1, manager.recentIds.indexOf("gn:524901"))
            assertEquals("gn:524901", viewModel.itemAt(2).locationId)
        } finally {
            for (id in listOf("gn:524901", "gn:2643743")) {
                // indexOf gives -1 for an id already gone, which is skipped, so cleanup also works
                // after a failure partway through.
                val index = manager.recentIds.indexOf(id)
                if (index >= 0) manager.removeRecentAt(index)
            }
            shadowOf(Looper.getMainLooper()).idle()
            home?.let { LocationRepository.remove(it) }
        }
    }
}
