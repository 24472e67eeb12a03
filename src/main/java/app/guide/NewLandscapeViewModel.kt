/*
 * Builds the category list for the new-landscapes guide from the showcase model and, when the
 * guide completes, records what was shown as notified. loadShowcase publishes the result of
 * composeItemList through itemsEvent, either at once or after the showcase database read finishes.
 * composeItemList gives each new, not yet notified group its own category, and collects new,
 * unnotified landscapes of the other groups into a leading "newww" category; it keeps what it used
 * as pending changes. onGuideFinish applies those changes only when the guide was not cancelled,
 * so the same landscapes are offered again after a cancel. landscapeSelectedEvent passes the
 * user's pick on to its listeners.
 */
package app.guide

import androidx.lifecycle.ViewModel
import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import i18n.Localizer
import rs.core.event.BooleanProperty
import rs.core.p
import runtime.AppRuntime
import app.category.ShowcaseViewItemRepository
import callback.Callback
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

class NewLandscapeViewModel : ViewModel() {
    val itemsEvent = BooleanProperty<MutableList<CategoryViewItem?>?>(null)
    val landscapeSelectedEvent = BooleanProperty<LandscapeViewItem?>(null)
    /**
     * Set by composeItemList only when it found something, and applied and cleared by
     * onGuideFinish.
     */
    private var pending: PendingChanges? = null

    private class PendingChanges {
        var landscapeItems: MutableList<LandscapeViewItem> = ArrayList<LandscapeViewItem>()
        var groups: MutableList<GroupModel> = ArrayList<GroupModel>()

        val isEmpty: Boolean
            get() {
                return landscapeItems.isEmpty() && groups.isEmpty()
            }
    }

    fun onLandscapeSelected(o: LandscapeViewItem?) {
        landscapeSelectedEvent.value = o
    }

    fun getFirstLandscapeId(): String? {
        var result: String? = null
        val items = itemsEvent.value as MutableList<CategoryViewItem>?

        if (items == null || items.isEmpty()) {
            return result
        }
        val item1 = items[0]
        // When the first category is the aggregated "newww" one and others follow, the id comes
        // from the second category: [newww, group A] gives A's first landscape, [newww] alone
        // gives its own first landscape. composeItemList only adds categories that have items, so
        // items[0] exists for lists it built.
        if (item1.id == "newww" && items.size != 1) {
            result = items[1].items[0].landscapeId
        } else {
            result = item1.items[0].landscapeId
        }
        return result
    }

    fun loadShowcase() {
        val repo = YoModel.showcaseRepo
        // When the model is already loaded the list is published at once; otherwise it is composed
        // when the read reports that it has finished.
        if (repo.showcaseModel.isLoaded) {
            itemsEvent.value = composeItemList()
        } else {
            repo.readShowcaseDatabase()
            repo.onReadShowcaseFinished.add {
                val items = composeItemList()
                itemsEvent.value = items
            }
        }
    }

    fun composeItemList(): MutableList<CategoryViewItem?> {
        val tStart = System.currentTimeMillis()
        val categories: MutableList<CategoryViewItem?> = ArrayList<CategoryViewItem?>()
        val groupName: String = Localizer.translate("Landscapes")
        // The id "newww" marks the aggregated category, which getFirstLandscapeId and the guide
        // both check for.
        val myCategoryItem = CategoryViewItem("newww", groupName)
        myCategoryItem.items = ArrayList()
        val model = YoModel.showcaseRepo.showcaseModel
        val pendingChanges = PendingChanges()
        p(TAG, "composeItemList: processing " + model.groups.size + " groups")
        for (i in model.groups.indices) {
            val group = model.groups[i]
            val localModel = group.localModel
            val id = group.groupId.toString()
            // A whole group becomes a category only if it is new, not yet notified and has
            // landscapes; every other group is scanned for single new landscapes.
            if (localModel.isNew && !localModel.isNotified && !group.serverModel.landscapes.isEmpty()) {
                var name = group.serverModel.name
                name = Localizer.translate(name)
                val categoryItem = CategoryViewItem(id, name)
                val items: MutableList<LandscapeViewItem> = categoryItem.items
                items.clear()
                items.addAll(createItems(id, group.serverModel.landscapes))
                categories.add(categoryItem)
                pendingChanges.groups.add(group)
            } else {
                val set = ArrayList<LandscapeViewItem>()
                // A landscape equal to one already collected from an earlier group is skipped, so
                // it appears only once across the aggregated category.
                notifyNewLandscapes(group, Callback {
                    val item = it as LandscapeViewItem
                    if (!pendingChanges.landscapeItems.contains(item)) {
                        set.add(item)
                        pendingChanges.landscapeItems.add(item)
                    }
                })
                if (!set.isEmpty()) {
                    myCategoryItem.items.addAll(set)
                }
            }
        }
        if (!myCategoryItem.items.isEmpty()) {
            // Index 0 puts the aggregated category first, which getFirstLandscapeId relies on.
            categories.add(0, myCategoryItem)
        }
        val tTotal = System.currentTimeMillis() - tStart
        p(
            TAG,
            "composeItemList: finished in $tTotal ms, landscapes=" + myCategoryItem.items.size + ", categories " + categories.size
        )
        // An empty pass does not overwrite changes stored by an earlier call.
        if (!pendingChanges.isEmpty) {
            pending = pendingChanges
        }
        return categories
    }

    private fun markLandscapesNotified(items: List<LandscapeViewItem>) {
        if (items.isEmpty()) return
        val t = System.currentTimeMillis()
        for (i in items.indices) {
            // Landscapes with no info entry are skipped; each other entry is flagged and then
            // applied.
            var info = LandscapeInfoCollection.getOrNull(items[i].landscapeId)
            if (info == null) continue
            info.isNotified = true
            info.apply()
        }
        p(TAG, "updateLandscapeInfos: items ${items.size} in ${System.currentTimeMillis() - t} ms")
    }

    private fun markGroupsNotified(changed: List<GroupModel>) {
        if (changed.isEmpty()) {
            return
        }
        val t = System.currentTimeMillis()
        val showcaseRepo = YoModel.showcaseRepo
        val model = showcaseRepo.showcaseModel
        for (changedItem in changed) {
            // Groups are matched by groupId in the current model, and ids that are no longer
            // present are skipped; writeAsync then persists the flags.
            val j = model.groups.indexOfFirst { it.groupId == changedItem.groupId }
            if (j != -1) {
                model.groups[j].localModel.isNotified = true
            }
        }
        p(TAG, "updateGroups: items ${changed.size} in ${System.currentTimeMillis() - t} ms")
        showcaseRepo.writeAsync()
    }

    private fun notifyNewLandscapes(group: GroupModel, onAdd: Callback) {
        val landscapes = group.serverModel.landscapes
        for (i in landscapes.indices) {
            val serverModel = landscapes[i]
            val landscapeId = serverModel.id.toString()
            // The server id goes through resolvePhotoLandscapeId before the lookup, and only
            // entries that exist, are new and are not yet notified are passed to onAdd.
            val next = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(landscapeId))
            if (next == null || !next.isNew || next.isNotified) {
                continue
            }
            val item = ShowcaseViewItemRepository.createItem("newww", serverModel)
            onAdd.invoke(item)
        }
    }

    fun onGuideFinish(isCancelled: Boolean) {
        p(TAG, "onGuideFinish: cancelled=${isCancelled}")
        AppRuntime.instance.onGuideFinished()
        if (isCancelled) {
            return
        }
        // A cancel returns before this line, which leaves the notification pending and the stored
        // changes in place.
        AppPreferences.setNewLandscapesNotificationPending(false)
        pending?.let {
            markLandscapesNotified(it.landscapeItems)
            markGroupsNotified(it.groups)
            pending = null
        }
    }

    companion object {
        private const val TAG = "NewLandscapeViewModel"

        /**
         * Creates view items for all landscapes of the given showcase group.
         */
        private fun createItems(
            categoryId: String,
            showcaseModelList: List<ShowcaseLandscapeModel>
        ): MutableList<LandscapeViewItem> {
            val result: MutableList<LandscapeViewItem> = ArrayList<LandscapeViewItem>()
            for (showcaseLandscapeModel in showcaseModelList) {
                val item = ShowcaseViewItemRepository.createItem(categoryId, showcaseLandscapeModel)
                result.add(item)
            }
            return result
        }
    }

}
