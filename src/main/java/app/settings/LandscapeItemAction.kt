/*
 * Describes an added, removed or changed LandscapeViewItem, built through createAddition or
 * createRemoval, which set isRemoved or isChanged on the new action.
 */
package app.settings

import state.CommenterListState

class LandscapeItemAction(
    id: Int,
    item: LandscapeViewItem,
    addition: Boolean,
    removal: Boolean
) : CommenterListState<LandscapeViewItem>(id, item, addition, removal) {
    val isUpdated: Boolean
        get() = isChanged

    val category: String
        get() {
            val item = item as LandscapeViewItem
            return item.category
        }

    companion object {
        fun createRemoval(id: Int, item: LandscapeViewItem): LandscapeItemAction {
            val action = LandscapeItemAction(id, item, false, true)
            action.isRemoved = true
            return action
        }

        fun createAddition(id: Int, item: LandscapeViewItem): LandscapeItemAction {
            val action = LandscapeItemAction(id, item, true, false)
            // Setting isChanged here makes isUpdated true for every action built by
            // createAddition.
            action.isChanged = true
            return action
        }
    }
}
