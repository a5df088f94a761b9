/*
 * Builds the item categories for the new-landscapes guide from the showcase model and remembers
 * what it showed, so those landscapes and groups can be flagged as notified once the guide
 * completes. loadItems composes the list at once, or after the showcase database read finishes,
 * and publishes it through itemsEvent, which getFirstItemId reads. composeItemList stores what it
 * presented in pendingUpdates. onGuideFinished applies those updates only when the guide was not
 * cancelled, so a cancelled guide shows the same items as new next time. Selection is published
 * separately through selectedItemEvent.
 */
package app.guide

import androidx.lifecycle.ViewModel

import callbacks.Callback

import core.ThreadManager
import core.Logger

import i18n.Localization

import landscapes.LandscapeItemFactory

import rs.lib.mp.event.ObservableValue

import tree.ItemCategory
import tree.LandscapeItem

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

class NewLandscapeViewModel : ViewModel() {
    /**
     * Set by composeItemList only when it presented something, and consumed and cleared by
     * applyPendingUpdates; a later pass with nothing new leaves an earlier value in place.
     */
    private var pendingUpdates: PendingUpdates? = null
    @JvmField
    val itemsEvent = ObservableValue<List<ItemCategory>>(null)
    @JvmField
    val selectedItemEvent = ObservableValue<LandscapeItem>(null)

    /**
     * Collects what one composeItemList pass showed: loose landscapes and whole groups that got
     * their own category.
     */
    private class PendingUpdates {
        val landscapeItems: MutableList<LandscapeItem> = mutableListOf()
        val groupModels: MutableList<GroupModel> = mutableListOf()

        val isEmpty: Boolean
            get() = landscapeItems.isEmpty() && groupModels.isEmpty()
    }

    /**
     * Drops a landscape already collected in this pass, so a landscape listed by several groups
     * reaches the "Landscapes" category once. For example, if groups A and B both hold landscape
     * X, X is added while handling A and ignored for B.
     */
    private fun addUniqueItem(
        itemsToUpdate: PendingUpdates,
        newItems: MutableList<LandscapeItem>,
        landscapeItem: LandscapeItem,
    ) {
        if (itemsToUpdate.landscapeItems.contains(landscapeItem)) {
            return
        }
        newItems.add(landscapeItem)
        itemsToUpdate.landscapeItems.add(landscapeItem)
    }

    /**
     * Passes each landscape of the group to callback only when its info exists, is new and is not
     * yet notified; landscapes with no info entry are skipped. The id is resolved through
     * resolvePhotoLandscapeId before the lookup.
     */
    private fun forEachNewLandscape(
        model: GroupModel,
        callback: Callback<LandscapeItem>,
    ) {
        model.serverModel.landscapes.forEach { landscapeModel ->
            val id = landscapeModel.id.toString()
            val info = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeId(id))
            if (info != null && info.isNew && !info.isNotified) {
                callback.call(LandscapeItemFactory.toLandscapeItem(NEW_LANDSCAPES_CATEGORY_ID, landscapeModel))
            }
        }
    }

    /**
     * Marks the groups as notified, so they are not shown as new next time the guide opens.
     */
    private fun markGroupsNotified(list: List<GroupModel>) {
        // An empty list returns before the repository write.
        if (list.isEmpty()) {
            return
        }
        val t = System.currentTimeMillis()

        val showcaseRepo = YoModel.showcaseRepo
        val model = showcaseRepo.showcaseModel

        list.forEach { groupModel ->
            val i = model.groups.indexOfFirst { it.groupId == groupModel.groupId }
            if (i == -1) {
                return@forEach
            }

            groupModel.localModel.isNotified = true
        }

        Logger.info(TAG, "updateGroups: items %d in %d ms", list.size, System.currentTimeMillis() - t)

        // Written once, after every group is flagged, rather than once per group.
        showcaseRepo.writeAsync()
    }

    /**
     * Marks the landscapes as notified, so they are not shown as new next time the guide opens.
     */
    private fun markLandscapesNotified(list: List<LandscapeItem>) {
        if (list.isEmpty()) {
            return
        }

        val t = System.currentTimeMillis()

        // Landscapes with no info entry are skipped, and each remaining info is applied right
        // after its flag changes.
        list.forEach { item ->
            val info = LandscapeInfoCollection.get(item.landscapeId)
            if (info == null) {
                return@forEach
            }
            info.isNotified = true
            info.apply()
        }

        Logger.info(TAG, "updateLandscapeInfos: items %d in %d ms", list.size, System.currentTimeMillis() - t)
    }

    private fun applyPendingUpdates() {
        // Returns when no pass recorded anything; clearing afterwards keeps a second call from
        // applying the same updates again.
        val newUpdates = pendingUpdates ?: return
        markLandscapesNotified(newUpdates.landscapeItems)
        markGroupsNotified(newUpdates.groupModels)
        pendingUpdates = null
    }

    /**
     * Returns the item categories for the guide: the "Landscapes" category holding
     * the new landscapes of groups that are not new goes first, followed by
     * a category for each new group.
     */
    fun composeItemList(): List<ItemCategory> {
        val t = System.currentTimeMillis()
        val list = mutableListOf<ItemCategory>()
        // main category holding the new landscapes of groups that are not new themselves
        val newLandscapes = ItemCategory(NEW_LANDSCAPES_CATEGORY_ID, Localization.translate("Landscapes")).apply {
            items = ArrayList()
        }

        val showcaseRepo = YoModel.showcaseRepo
        val showcaseModel = showcaseRepo.showcaseModel

        val newItems = PendingUpdates()

        Logger.info(TAG, "composeItemList: processing %d groups", showcaseModel.groups.size)
        showcaseModel.groups.forEach { groupModel ->
            val localModel = groupModel.localModel
            val categoryId = groupModel.groupId.toString()
            // Only a group that is new, not yet notified and holds landscapes gets its own
            // category; a new but empty group falls through to the per-landscape check below.
            if (localModel.isNew && !localModel.isNotified && groupModel.serverModel.landscapes.isNotEmpty()) {
                val groupCategory = ItemCategory(
                    categoryId,
                    Localization.translate(groupModel.serverModel.name)
                )
                groupCategory.items.clear()
                groupCategory.items.addAll(
                    buildLandscapeItems(categoryId, groupModel.serverModel.landscapes)
                )
                list.add(groupCategory)
                newItems.groupModels.add(groupModel)
                // Skips the per-landscape step, so a group shown as its own category does not also
                // feed "Landscapes"; its landscapes are covered by the group flag, not by
                // landscapeItems.
                return@forEach
            }

            // code below associates new landscapes with the "Landscapes" category.
            val add = mutableListOf<LandscapeItem>()
            forEachNewLandscape(groupModel) { addUniqueItem(newItems, add, it) }
            if (add.isNotEmpty()) {
                newLandscapes.items.addAll(add)
            }
        }

        // the "Landscapes" category goes first
        if (newLandscapes.items.isNotEmpty()) {
            // Inserted at index 0 after the loop, because group categories have already been
            // appended in showcase order.
            list.add(0, newLandscapes)
        }

        Logger.info(TAG, "composeItemList: finished in %d ms, landscapes=%d, categories %d", System.currentTimeMillis() - t, newLandscapes.items.size, list.size)
        if (!newItems.isEmpty) {
            pendingUpdates = newItems
        }
        return list
    }

    /**
     * Picks the landscape to preselect: [Landscapes, GroupA] yields GroupA's first item, and
     * [Landscapes] alone yields its own first item. items[0] is present because composeItemList
     * adds no empty category.
     */
    fun getFirstItemId(): String? {
        val items = itemsEvent.getValue() ?: return null
        if (items.isEmpty()) return null
        var firstItem = items[0]
        // the "Landscapes" category is skipped when other categories follow it
        if (firstItem.id == NEW_LANDSCAPES_CATEGORY_ID && items.size != 1) {
            firstItem = items[1]
        }
        return firstItem.items[0].landscapeId
    }

    fun loadItems() {
        val repo = YoModel.showcaseRepo

        if (repo.showcaseModel.isLoaded) {
            itemsEvent.setValue(composeItemList())
            return
        }

        // The read is started first, then a one-shot listener composes and publishes the list when
        // it finishes.
        repo.readShowcaseDatabase()
        repo.onReadShowcaseFinished.addOnce {
            itemsEvent.setValue(composeItemList())
        }
    }

    fun onGuideFinished(cancelled: Boolean) {
        Logger.info(TAG, "onGuideFinish: cancelled=%b", cancelled)
        ThreadManager.getInstance().invalidate()
        if (cancelled) {
            // Do not mark landscapes as notified when cancelled
            return
        }

        // The notification flag is cleared only after a completed guide, together with applying
        // the pending updates.
        GeneralSettings.setNewLandscapesNotificationPending(false)

        applyPendingUpdates()
    }

    fun selectLandscape(item: LandscapeItem) {
        selectedItemEvent.setValue(item)
    }

    companion object {
        /**
         * Every landscape gets the given id as its category, in list order.
         */
        private fun buildLandscapeItems(groupId: String, landscapes: List<ShowcaseLandscapeModel>): List<LandscapeItem> {
            val list = mutableListOf<LandscapeItem>()
            landscapes.forEach { landscapeModel -> list.add(LandscapeItemFactory.toLandscapeItem(groupId, landscapeModel)) }
            return list
        }
    }
}

private const val TAG = "NewLandscapeViewModel"
internal const val NEW_LANDSCAPES_CATEGORY_ID = "newww"
