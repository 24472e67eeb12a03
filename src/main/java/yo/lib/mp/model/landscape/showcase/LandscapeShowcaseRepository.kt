/*
 * Keeps the in-memory ShowcaseModel in step with the showcase tables and starts the tasks that
 * load, read and write it. readShowcaseDatabase and requestLoadShowcaseTask each allow one task at
 * a time. Each running task is tracked in a field that its finish handler clears before
 * dispatching onReadShowcaseFinished or onShowcaseLoadFinished. ReadTask queries inside a
 * transaction on Clock.background and applies the rows on the thread controller. WriteTask copies
 * the model into entities when it is built and replaces both tables in one transaction.
 */
package yo.lib.mp.model.landscape.showcase

import app.database.DbProvider
import kotlinx.serialization.SerializationException
import app.util.Clock
import report.ErrorReporter
import rs.core.event.EventDispatcher
import util.json.JsonUtils
import rs.core.p
import rs.core.severe
import rs.core.task.ReloadTask
import rs.core.task.Task2
import app.storage.LandscapeGroup
import app.storage.LandscapeShowcase
import app.init.AppInitializer
import time.TimeUtils
import yo.lib.mp.model.landscape.LoadShowcaseTask

class LandscapeShowcaseRepository {
  /**
   * Non-null from the start of a load until its finish callback runs; isShowcaseLoading reports
   * exactly this.
   */
  private var loadShowcaseTask: LoadShowcaseTask? = null
  var showcaseModel = ShowcaseModel()
    private set
  private var readShowcaseTask: ReadTask? = null
    private set

  /**
   * Must be called off the main thread. Both tables are cleared in one transaction, so no group
   * rows outlive their showcase row.
   */
  fun deleteShowcaseRecords() {
    p(LOG_TAG, "deleteShowcaseRecords")
    AppInitializer.checkBackgroundThread()
    DbProvider.database().transaction {
      DbProvider.database().showcaseQueries.deleteAll()
      DbProvider.database().landscapeShowcaseQueries.deleteShowcase()
    }
  }

  fun isShowcaseLoading(): Boolean {
    AppInitializer.ensureInitialized()
    return this.loadShowcaseTask != null
  }

  val onReadShowcaseFinished: EventDispatcher<ReadTask> = EventDispatcher<ReadTask>()

  fun readShowcaseDatabase() {
    AppInitializer.ensureInitialized()

    // A second call during a read is dropped; the caller gets the running task's
    // onReadShowcaseFinished instead.
    if (this.readShowcaseTask != null) {
      p(LOG_TAG, "readShowcaseDatabase: already running ...")
      return
    }
    val readTask = ReadTask(this)
    this.readShowcaseTask = readTask
    // The field is cleared before dispatch, so a listener can start a new read right away.
    readTask.onFinishSignal.add {
      p(LOG_TAG + "::ReadTask", "finished")
      this.readShowcaseTask = null
      this.onReadShowcaseFinished.dispatch(readTask)
    }
    readTask.start()
  }

  fun requestLoadShowcaseTask() {
    requestLoadShowcaseTask(false)
  }

  fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
    AppInitializer.ensureInitialized()
    p(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=" + forceVersionCheck)
    val t = loadShowcaseTask
    // A stored task that is not running means its finish callback never cleared the field, which
    // is treated as a broken state. While a load runs, a new request's forceVersionCheck is
    // ignored.
    if (t != null) {
      if (!t.isRunning) {
        throw IllegalStateException("RequestShowcaseTask is not running unexpectedly")
      }
      // has to be finished by the existing task
      return
    }
    val loadTask = LoadShowcaseTask(this)
    loadTask.forceVersionCheck = forceVersionCheck
    this.loadShowcaseTask = loadTask
    loadTask.onFinishCallback = this.onLoadTaskFinished
    loadTask.start()
  }

  val onShowcaseLoadFinished: EventDispatcher<Task2> = EventDispatcher<Task2>()

  private val onLoadTaskFinished: Task2.OnFinishCallback = Task2.OnFinishCallback { event ->
    p(LOG_TAG + "::LoadShowcaseTask: finished")
    // Cleared before dispatch for the same reason as in readShowcaseDatabase.
    loadShowcaseTask = null
    onShowcaseLoadFinished.dispatch(event.task)
  }

  fun writeAsync() {
    AppInitializer.ensureInitialized()
    // Throws rather than replace the stored showcase with one that has no groups.
    if (showcaseModel.groups.isEmpty()) {
      throw IllegalStateException("Showcase with NO groups is going to be saved")
    }
    if (showcaseModel.groups.isEmpty()) {
      ErrorReporter.report(IllegalStateException("Showcase with NO groups is going to be saved"))
    }

    // The WriteTask init copies the model now, on the calling thread, so later edits to
    // showcaseModel do not reach this write.
    val writeTask = WriteTask()
    writeTask.start()
  }

  fun writeGroupAsync(group: GroupModel) {
    AppInitializer.ensureInitialized()
    val scope = Clock.background
    val task = WriteGroupTask(group, this, scope)
    task.start()
  }

  class ReadTask(val host: LandscapeShowcaseRepository) : ReloadTask(Clock.background) {
    override
    fun doRun() {
      p(LOG_TAG + "::ReadTask", "doRun")

      var showcaseEntity: LandscapeShowcase? = null
      var groupEntities: List<LandscapeGroup>? = null
      // Any query error is reported and leaves showcaseEntity null. Group rows are fetched only
      // when a showcase row exists, and only the first showcase row is used.
      DbProvider.database().transaction {

        try {
          val list = DbProvider.database().landscapeShowcaseQueries.selectShowcase().executeAsList()
          if (!list.isEmpty()) {
            showcaseEntity = list[0]
            groupEntities = DbProvider.database().showcaseQueries.getAllGroups().executeAsList()
          }
        } catch (e: Exception) {
          ErrorReporter.report(e)
        }
      }

      Clock.threadController().post {
        // If the read found no showcase, for example an empty table or a caught error, the
        // current model is kept.
        if (showcaseEntity != null) {
          // A SerializationException while parsing replaces the model with a fresh, empty
          // ShowcaseModel.
          try {
            host.showcaseModel.read(checkNotNull(showcaseEntity), checkNotNull(groupEntities))
          } catch (e: SerializationException) {
            ErrorReporter.report(e)
            rs.core.severe(e)
            p(LOG_TAG, "doRun: resetting current model")
            host.showcaseModel = ShowcaseModel()
          }
        }
      }
    }
  }

  inner class WriteTask : ReloadTask(Clock.background) {
    private val showcaseEntity: LandscapeShowcase
    private val groupEntities: MutableList<LandscapeGroup>

    init {
      // An unformattable timestamp throws here, while the task is built, before any database work.
      // Each group row gets id 0 and an empty string field.
      this.showcaseEntity = LandscapeShowcase(showcaseModel.id,
        TimeUtils.formatTime(showcaseModel.timestamp) ?: throw IllegalStateException("Required value was null."),
        showcaseModel.groupCount,
        0,
        showcaseModel.versionCheckTimestamp,
        showcaseModel.serverJsonString
      )

      val groupEntities = mutableListOf<LandscapeGroup>()
      for (item in showcaseModel.groups) {
        val localJson: String = JsonUtils.stringify(item.localModel.toJson())
        val groupEntity = LandscapeGroup(0, item.groupId, showcaseModel.id, "", localJson)
        groupEntities.add(groupEntity)
      }
      this.groupEntities = groupEntities
    }

    override fun doRun() {
      DbProvider.database().transaction {
        val showcaseQueries = DbProvider.database().landscapeShowcaseQueries
        val groupQueries = DbProvider.database().showcaseQueries
        // Deleting and inserting in one transaction means a reader sees either the old showcase or
        // the new one in full.
        showcaseQueries.deleteShowcase()
        groupQueries.deleteAll()
        showcaseQueries.insertShowcase(
          showcaseEntity.id,
          showcaseEntity.timestamp,
          showcaseEntity.groupCount,
          0,
          showcaseEntity.versionCheckTimestamp,
          showcaseEntity.serverJson
        )
        for (groupEntity in groupEntities) {
          groupQueries.insert(groupEntity.groupId, groupEntity.showcaseId, "", groupEntity.localJson)
        }
      }
    }
  }

  companion object {
    private const val LOG_TAG = "LandscapeShowcaseRepository"
  }
}
