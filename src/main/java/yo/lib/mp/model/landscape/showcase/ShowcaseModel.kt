/*
 * Keeps the local state of the landscape showcase: the raw and parsed server JSON, a list of group
 * models that pair each server group with its local state, and an index from landscape short id to
 * landscape model. read restores all of this from stored records. updateWithServerJson swaps in
 * fresh server data, carries local group state over by group id and flags groups and landscapes
 * not seen before. Both methods end by rebuilding the short-id index. New-landscape detection
 * relies on that index still holding the previous groups while the new list is built.
 * serverJsonString and serverModel stay uninitialized until one of these calls sets them.
 */
package yo.lib.mp.model.landscape.showcase

import app.init.AppInitializer
import report.ErrorReporter
import app.storage.LandscapeGroup
import app.storage.LandscapeShowcase
import time.TimeUtils
import app.util.Clock
import kotlinx.serialization.json.JsonElement
import rs.core.MpLogger
import util.json.JsonUtils
import rs.core.log
import rs.core.logWithTag
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Description of the "showcase" group.
 */
class ShowcaseModel {
    /**
     * Parsed with TimeUtils.parseTime, either from the record timestamp in read or from the server
     * version timestamp in updateWithServerJson.
     */
    var timestamp: Long = 0

    var versionCheckTimestamp: Long = 0

    /**
     * Number of groups in the showcase.
     * Can be different from the size of 'groups' array.
     */
    var groupCount: Long = 0
    lateinit var serverJsonString: String
    lateinit var serverModel: ServerShowcaseModel
    var groups: MutableList<GroupModel>
    var id: Long = 0

    /**
     * Rebuilt only by updateLandscapeMap; if two groups share a short id, the later group's model
     * wins.
     */
    private val shortIdToLandscapeModel: MutableMap<Int, ShowcaseLandscapeModel> = HashMap()


    init {
        groups = ArrayList()
    }

    /**
     * Returns the short ids of the group's landscapes that are absent from
     * shortIdToLandscapeModel, so it must run before updateLandscapeMap replaces the index with
     * the new groups.
     */
    private fun collectNewLandscapeIds(serverGroup: ServerGroupModel): List<Int> {
        val newLandscapeIds = ArrayList<Int>()
        val landscapeModels: MutableList<ShowcaseLandscapeModel> = serverGroup.landscapes
        for (landscapeModel in landscapeModels) {
            val shortId = landscapeModel.id
            val localModel = shortIdToLandscapeModel[shortId]
            if (localModel == null) {
                newLandscapeIds.add(shortId)
            }
        }
        return newLandscapeIds
    }

    /**
     * Mark landscapes with the given short ids as new,
     * creating the landscape info when missing:
     *  - isNew = true;
     *  - isNotified = false;
     *  - timestamp = current time.
     */
    private fun markNewLandscapes(shortIdList: List<Int>) {
        val now = Clock.now()
        for (shortId in shortIdList) {
            // A missing info is created and stored first, so the flags below are always set on an
            // entry held in LandscapeInfoCollection.
            val photoLandscapeId = LandscapeServer.resolvePhotoLandscapeId(shortId.toString())
            var info = LandscapeInfoCollection.getOrNull(photoLandscapeId)
            if (info == null){
                info = LandscapeInfo(photoLandscapeId)
                LandscapeInfoCollection.put(info)
            }
            log("New landscape found in ShowcaseModel, shortId=${shortId}")
            info.isNew = true
            info.isNotified = false
            info.timestamp = now
        }
    }

    private fun updateLandscapeMap(){
        shortIdToLandscapeModel.clear()
        for (groupModel in groups) {
            val serverGroup = groupModel.serverModel
            // fill short id to landscape model map
            val itemCount: Int = serverGroup.landscapes.size
            for (i in 0 until itemCount) {
                val landscapeModel = serverGroup.landscapes[i]
                shortIdToLandscapeModel[landscapeModel.id] = landscapeModel
            }
        }
    }

    val isLoaded: Boolean
        get(){
        AppInitializer.ensureInitialized()
        return ::serverModel.isInitialized
    }

    val isVersionCheckTimedOut: Boolean
        get(){
        AppInitializer.ensureInitialized()
        // The window is 1 hour when MpLogger.rd is set and 24 hours otherwise; the comparison is
        // strict, so exactly 24 hours after the check is not yet timed out.
        val timeoutMs: Long = if (MpLogger.rd) {
            60 * 60 * 1000L // 1 hour
        } else {
            24 * 60 * 60 * 1000L // 24 hours
        }
        return Clock.now() - versionCheckTimestamp > timeoutMs
    }

    fun read(record: LandscapeShowcase, records: List<LandscapeGroup>) {
        AppInitializer.ensureInitialized()
        id = record.id
        timestamp = TimeUtils.parseTime(record.timestamp)
        groupCount = record.groupCount
        versionCheckTimestamp = record.versionCheckTimestamp
        // With no server JSON, the header fields above are still updated, but serverModel, groups
        // and the index keep their earlier values, so isLoaded can stay false.
        val serverJson = record.serverJson
        if (serverJson == null) {
             return
        }
        serverJsonString = serverJson
        val rootObled: JsonElement
        try {
            rootObled = JsonUtils.parse(serverJsonString)
        } catch (e: Exception) {
            ErrorReporter.setExtra("text", serverJsonString)
            throw e
        }
        serverModel = ServerShowcaseModel.fromJson(rootObled)
        val groups = ArrayList<GroupModel>()
        this.groups = groups
        // Group order follows the stored records, not the server model.
        for (group in records) {
            val model = GroupModel()
            val serverModel = this.serverModel.groupMap()[group.groupId]
            if (serverModel == null) {
                // skip groups missing from the server model
                continue
            }
            model.read(serverModel, group)
            groups.add(model)
        }
        updateLandscapeMap()
    }

    fun updateWithServerJson(serverJsonString: String, serverModel: ServerShowcaseModel) {
        AppInitializer.ensureInitialized()
        this.serverJsonString = serverJsonString
        this.serverModel = serverModel
        timestamp = TimeUtils.parseTime(serverModel.getVersionTimestamp())
        groupCount = serverModel.getTotalGroupCount()
        val now = Clock.now()
        val newLandscapeIds = ArrayList<Int>()
        // The index still reflects oldGroups until updateLandscapeMap runs at the end, which is
        // what lets collectNewLandscapeIds spot additions.
        val oldGroups = groups
        val newGroups: MutableList<GroupModel> = ArrayList()
        groups = newGroups
        for (group in serverModel.getGroups()) {
            val groupModel = GroupModel()
            groupModel.groupId = group.id
            groupModel.serverModel = group
            // Linear search by group id: with old groups 1 and 2 and server groups 2 and 3, group
            // 2 keeps its local model and has its landscapes checked, group 3 is flagged new, and
            // group 1 is dropped.
            val localGroup = oldGroups.firstOrNull { it.groupId == groupModel.groupId }
            // Landscapes are checked only inside groups that already existed; a group absent
            // before is flagged as a whole, and only when oldGroups was non-empty, so a first load
            // flags nothing.
            if (localGroup != null) {
                // transfer local model to the new group model
                groupModel.localModel = localGroup.localModel
                newLandscapeIds.addAll(collectNewLandscapeIds(group))
            } else if (oldGroups.isNotEmpty()) {
                // new group (not present in the local model)
                // mark new group as new by assigning the local model accordingly
                groupModel.localModel.timestamp = now
                groupModel.localModel.isNew = true
                groupModel.localModel.isNotified = false
            }
            newGroups.add(groupModel)
        }
        updateLandscapeMap()
        logWithTag("ShowcaseModel", "updateWithServerJson: groups=${newGroups.size}")
        if (newLandscapeIds.isNotEmpty()) {
            // mark new landscapes as new
            Clock.threadController().post {
                logWithTag("ShowcaseModel", "updateWithServerJson: new landscapes ${newLandscapeIds.size}")
                markNewLandscapes(newLandscapeIds)
            }
        }
    }
}
