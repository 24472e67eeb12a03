/*
 * Keeps landscape records in the database in step with the in-memory LandscapeInfoCollection.
 * LoadTask reads every row into the collection, merging each into any existing entry through
 * readInfo, then reads the stored options JSON and marks the collection's init complete. Once
 * start() subscribes the change listener, each collection delta with a modified entry leads to
 * handleCollectionChange, which writes the changed entries back in one transaction on a separate
 * task. Options JSON lives in another table under the "landscape" key, read by readOptionsJson and
 * written by WriteOptionsJsonTask.
 */
package yo.lib.mp.model.landscape

import app.database.DbProvider
import report.ErrorReporter
import app.storage.Landscape
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import util.json.JsonUtils
import rs.core.log
import rs.core.task.ReloadTask
import rs.core.task.TaskResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LandscapeRepository {
    /**
     * Created with the repository and set to null by the task's doAfterFinish once it has
     * finished.
     */
    var loadTask: LoadTask? = LoadTask(this)
    /**
     * Reduces a delta event to the set of ids with at least one modified delta; for example, a
     * with [unmodified, modified] and b with [unmodified] give {a}. The casts throw if another
     * event type or payload arrives.
     */
    private val onLandscapeCollectionChange = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            val delta = (value as DeltaEvent).data as LandscapeInfoCollectionDelta
            val map = delta.map
            var changedIds = HashSet<String>()
            for (id in map.keys) {
                val deltas = map[id]
                if (deltas == null) {
                    ErrorReporter.report(IllegalStateException("deltas missing"))
                    continue
                }

                for (i in 0 until deltas.size) {
                    val d = deltas[i]
                    if (d.isModified) {
                        changedIds.add(id)
                        // One modified delta is enough to mark the id, so its remaining deltas are
                        // skipped.
                        break
                    }
                }
            }
            // With nothing to persist, no write task is started.
            if (changedIds.isEmpty()) return

            handleCollectionChange(changedIds)
        }
    }

    var optionsJson: kotlinx.serialization.json.JsonObject? = null
    lateinit var loadNativeLandscapeInfos: () -> Unit

    class LoadTask(val repository: LandscapeRepository): rs.core.task.ReloadTask(Clock.threadController()) {

        override fun doFinish(e: rs.core.task.TaskResult) {
            // require throws unless the task succeeded, so the collection is marked complete only
            // after a successful run.
            require(this.isSuccess())
            LandscapeInfoCollection.initComplete()
        }

        override fun doAfterFinish() {
            repository.loadTask = null
        }

        override fun doRun() {
            NativeLandscapeInfos.load()
            val landscapeRepository = repository
            val start = Clock.now()
            val queries = DbProvider.instance.database.landscapeQueries
            var allRecords: List<Landscape>
            // A failed query is reported and treated as no rows, so loading still finishes and the
            // collection is still completed.
            try {
                allRecords = queries.getAllLandscapes().executeAsList()
            } catch (e: Exception) {
                ErrorReporter.report(e)
                allRecords = emptyList()
            }
            for (rec: Landscape in allRecords) {
                val id = rec.landscape_id
                // Existing entries are updated in place; only ids not yet in the collection get a
                // new LandscapeInfo.
                var info = LandscapeInfoCollection.getOrNull(id)
                if (info == null) {
                    info = LandscapeInfo(id)
                    LandscapeInfoCollection.put(info)
                }
                landscapeRepository.readInfo(info, rec)
            }
            // Errors while reading options are reported but do not fail the task.
            try {
                landscapeRepository.readOptionsJson()
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            rs.core.log("LandscapeRepository", "readFromDatabase: " + allRecords.size + " records in " + (Clock.now() - start) + " ms")
        }
    }

    /**
     * Each changed id must still be in the collection, or checkNotNull throws. Copies are taken on
     * the caller's thread, and those copies are what the task writes later.
     */
    private fun handleCollectionChange(changedIds: Set<String>) {
        rs.core.log("LandscapeRepository", "handleLandscapeChange: count=" + changedIds.size)
        val parcels = ArrayList<LandscapeInfo>()
        for (id in changedIds) {
            val info = LandscapeInfoCollection.getOrNull(id)
            checkNotNull(info)
            parcels.add(info.copy())
        }

        val writeTask = object : rs.core.task.ReloadTask(Clock.threadController()) {
            override fun doRun() {
                val queries = DbProvider.instance.database.landscapeQueries
                // All changed entries are written in a single transaction.
                queries.transaction {
                    for (info: LandscapeInfo in parcels) {
                        // Orientation slot 1 goes to the portrait column and slot 2 to the
                        // landscape column; readInfo reads them back into the same slots.
                        val portraitInfoJson = info.getOrientationInfo(1)
                        val landscapeInfoJson = info.getOrientationInfo(2)
                        val serverInfoJson = info.serverInfo
                        val viewList = ArrayList<JsonElement>()
                        for (view in info.views) {
                            // Each view writes its fields into an insertion-ordered map, which
                            // becomes one object of the stored JSON array.
                            val map = LinkedHashMap<String, JsonElement>()
                            view.writeJson(map)
                            viewList.add(JsonObject(map))
                        }
                        val arrayJson = JsonUtils.arrayToString(JsonArray(viewList))
                        // Arguments are positional and must follow the query's column order;
                        // booleans are stored as 1 or 0, and the like status is stored as its
                        // numeric status.
                        queries.insertLandscape(info.id, if (info.isNew) 1 else 0, if (info.isNotified) 1 else 0, info.likeStatus.status.toLong(), if (info.isRedownloadPending) 1L else 0L, info.timestamp, portraitInfoJson.toJsonString(), landscapeInfoJson.toJsonString(), info.filesExpirationGmt, info.trialDaysCounter.toLong(), 0, info.trialTimestamp, serverInfoJson?.toJsonString(), arrayJson, JsonUtils.objectToString(info.customJson), if (info.isRewardedTrial) 1 else 0, info.openCounter.toLong(), info.serverVersionCheckTimestamp)
                    }
                }
            }
        }
        writeTask.start()
    }

    /**
     * Copies one database row onto info; integer flags are true when non-zero, and a null
     * timestamp becomes 0.
     */
    private fun readInfo(info: LandscapeInfo, rec: Landscape) {
        info.isNew = rec.isNew != 0L
        info.isNotified = rec.isNotified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(rec.likeStatus.toInt())
        info.isRedownloadPending = rec.isReloadPending != 0L
        info.trialDaysCounter = rec.trialDaysCounter.toInt()
        info.openCounter = rec.openCounter.toInt()
        info.timestamp = rec.timestamp ?: 0
        info.trialTimestamp = rec.trialTimestamp
        info.serverVersionCheckTimestamp = rec.serverVersionCheckTimestamp
        info.isRewardedTrial = rec.isRewardedTrial != 0L
        // If no orientation info is parsed, the slot keeps its current value.
        val portraitOrientationInfo = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(rec.portraitInfo)
        if (portraitOrientationInfo != null) {
            info.setOrientationInfo(1, portraitOrientationInfo)
        }
        val landscapeOrientationInfo = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(rec.landscapeInfo)
        if (landscapeOrientationInfo != null) {
            info.setOrientationInfo(2, landscapeOrientationInfo)
        }
        info.filesExpirationGmt = rec.filesExpirationGmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(rec.serverJson)
        val views = util.json.JsonUtils.parseArray(rec.viewsJson)
        if (views != null) {
            // Views are matched by their "id" field: a known view is updated, and an unknown one
            // is created and added. Each element must be a JSON object, or the cast throws.
            for (element: kotlinx.serialization.json.JsonElement in views) {
                val viewId = JsonUtils.getString(element, "id")
                var view = info.findViewById(viewId)
                if (view == null) {
                    view = LandscapeViewInfo(info)
                    info.addView(view)
                }
                view.readJson(element as JsonObject)
            }
        }
        info.customJson = util.json.JsonUtils.parseObject(rec.customJson)
    }

    /**
     * Deletes only the database row, on the calling thread; the in-memory collection is left as it
     * is.
     */
    fun removeLandscape(landscapeId: String) {
        DbProvider.instance.database.landscapeQueries.deleteLandscape(landscapeId)
        rs.core.log(LOG_TAG, "removeLandscape: " + landscapeId + " removed")
    }

    /**
     * Stores the options JSON under the "landscape" key; a null text writes nothing.
     */
    class WriteOptionsJsonTask(private val jsonText: String?): rs.core.task.ReloadTask(Clock.threadController()) {
        override fun doRun() {
            val database = DbProvider.instance.database
            database.transaction {
                afterRollback {}
                afterCommit {}
                if (jsonText != null) {
                    database.landscapeGroupQueries.insert("landscape", jsonText)
                }
            }
        }
    }

    fun readOptionsJson() {
        val database = DbProvider.instance.database
        database.transaction {
            afterRollback {}
            afterCommit {}
            // rec is null when no row exists under the key, and its json is then passed on as
            // null.
            var rec = database.landscapeGroupQueries.get("landscape").executeAsOneOrNull()
            optionsJson = JsonUtils.parseObject(rec?.json)
        }
    }

    /**
     * Until this runs, collection changes are not written to the database.
     */
    fun start() {
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
