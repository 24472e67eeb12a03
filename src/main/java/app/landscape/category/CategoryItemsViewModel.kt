package app.landscape.category

import androidx.lifecycle.ViewModel
import app.settings.LandscapeViewItem
import rs.core.event.EventDispatcher

/**
 * The view model of a category's "more" screen, as the organizer listens to it: landscapes deleted
 * there, edited there, picked there, a surprise picked and a landscape unlocked there.
 */
class CategoryItemsViewModel : ViewModel() {
    val itemsList = EventDispatcher<List<LandscapeViewItem>?>()
    val selectedItem = EventDispatcher<LandscapeViewItem>()
    val itemSelected = EventDispatcher<LandscapeViewItem>()
    val surpriseIds = EventDispatcher<String>()
    val unlockedLandscapes = EventDispatcher<LandscapeViewItem>()

    override fun onCleared() {
        itemsList.removeAll()
        selectedItem.removeAll()
        itemSelected.removeAll()
        surpriseIds.removeAll()
        unlockedLandscapes.removeAll()
    }
}
