/*
 * Loads weather for one request as a task. If an equal load is already running, it joins that task
 * and mirrors its progress and outcome. Otherwise it registers with WeatherManager, reads the
 * cache record through a DownloadTask and downloads with a WeatherDownloadTask only when that
 * record is not fresh enough. An optional timer fails the task once timeoutMs passes, and doFinish
 * removes every listener, stops the timer and cancels an unfinished download.
 */
package app.weather3

import app.http.transfer.TransferManager as ShowcaseItemSource
import app.util.Clock
import i18n.Localizer
import report.ErrorReporter
import time.TimeUtils
import app.time.Timer
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskResult
import weather.DownloadTask
import weather.WeatherCacheRecord

open class WeatherLoadTask(request: WeatherRequest) : Task2() {
  var downloadTask: WeatherDownloadTask? = null
    private set
  /**
   * Becomes true only when the network download finishes without error and the task is not
   * cancelled.
   */
  var updated = false

  /**
   * Zero means no timeout. The lazy timer reads this value once, when it is first used, so set it
   * before start.
   */
  var timeoutMs: Long = 0
    set(value) {
      log("setTimeoutMs($value)")
      field = value
    }
  val request: WeatherRequest
  private val timeoutTask: Timer by lazy {
    val taskImpl = Timer(timeoutMs, 1)
    taskImpl.onTick.add(timeoutListener)
    taskImpl
  }
  private var cacheRecord: WeatherCacheRecord? = null

  /**
   * Non-null while this task waits on an equal running task; doFinish uses it to decide whether to
   * detach from that task or to report to WeatherManager.
   */
  private var pendingTask: WeatherLoadTask? = null

  private val progressListener: ChangeListener<Event> = object : ChangeListener<Event> {
    override fun onEvent(value: Event) {
      val taskResult = value as TaskResult

      progress(taskResult.progressDone(), taskResult.progressTotal())
    }
  }

  private val finishListener: ChangeListener<TaskResult> = object : ChangeListener<TaskResult> {
    override fun onEvent(value: TaskResult) {
      val task = pendingTask
          ?: throw IllegalStateException("Required value was null.")

      // A cancelled source cancels this task too, an error is passed on unchanged, and otherwise
      // this task completes.
      if (task.isCancelled) {
        if (isRunning) cancel()
      } else {
        val taskError = task.error

        if (taskError != null)
          errorFinish(taskError)
        else
          done()
      }
    }
  }

  private val downloadProgressListener: ChangeListener<Event> = object : ChangeListener<Event> {
    override fun onEvent(value: Event) {
      if (isCancelled) return

      val TaskResult = value as TaskResult

      progress(TaskResult.progressDone(), TaskResult.progressTotal())
    }
  }

  private val downloadFinishListener: ChangeListener<TaskResult> = object : ChangeListener<TaskResult> {
    override fun onEvent(value: TaskResult) {
      val finishEvent = value
      // The error is checked before cancellation, so a failed download still ends this task with
      // its error, while a success that arrives after cancel is dropped.
      val downloadTask = finishEvent.task as WeatherDownloadTask
      val error = downloadTask.error

      p("onWeatherDownloadFinish: success=" + downloadTask.isSuccess() + ", url=" + downloadTask.getUrl())
      if (error != null) {
        errorFinish(error)
        return
      }

      if (isCancelled) return

      updated = true

      done()
    }
  }
  private val timeoutListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
    override fun onEvent(value: Timer) {
      log("onTimeout:")
      if (!isRunning) return // пришёл запоздавший таймаут

      // The timeout becomes a regular error result that carries the limit in its details.
      val taskError = RsError("error", Localizer.localize("Update error"))

      taskError.setDetails("Timeout expired, ms=$timeoutMs")
      errorFinish(taskError)
    }
  }

  init {
    threadController = Clock.threadController()
    setName("WeatherLoadTask, request=" + request.requestId)
    label = Localizer.localize("Updating weather")
    this.request = request
    if (request.clientItem == null) {
      ErrorReporter.warn("request", request.toString())
      ErrorReporter.report(IllegalStateException("clientItem missing"))
    }
  }

  /**
   * A cached request always runs; any other request runs when no record exists, when the record is
   * not updated within request.cacheTime, or when the record holds an error.
   */
  override fun doNeed(): Boolean {
    if (request.isCached) return true
    val cacheRecord = WeatherManager.getWeatherCache().getOrCreateRecord(request, false)

    if (cacheRecord == null)
      return true // нет данных в кэше
    else {
      return !cacheRecord.isUpdated(request.cacheTime) || cacheRecord.error != null
    }
  }

  override fun doStart() {
    Clock.threadController().checkThread()

    // A task that joins another one neither registers with WeatherManager nor reads the cache; it
    // only follows the other task.
    if (tryAttachPending()) return
    log("doStart: starting cache record load task")
    WeatherManager.startTask(this)
    startCacheLoad()
  }

  override fun doFinish(taskResult: TaskResult) {
    log("doFinish")
    if (downloadTask != null) {
      downloadTask!!.onProgressSignal.remove(downloadProgressListener)
      downloadTask!!.onFinishSignal.remove(downloadFinishListener)
      if (!downloadTask!!.isFinished) downloadTask!!.cancel()
    }
    timeoutTask.onTick.remove(timeoutListener)
    timeoutTask.stop()
    // Only a task that started its own load was registered through startTask, so only that task
    // reports its finish to WeatherManager.
    if (pendingTask != null) {
      pendingTask!!.onProgressSignal.remove(progressListener)
      pendingTask!!.onFinishSignal.remove(finishListener)
      pendingTask = null
    } else
      WeatherManager.onWeatherTaskFinish(taskResult)

    downloadTask = null
  }

  override fun doAfterFinish() {
    cacheRecord = null
  }

  private fun tryAttachPending(): Boolean {
    // Если есть задача, которая уже грузит погоду в эту именно точку, то берем ее результат.
    // Не запускаем ничего. (объединяем неск запросов)
    val pt = WeatherManager.findTask(request.abstractId, request.requestId, request.getCacheKeyField(), forceRefresh)

    if (pt != null) {
      log("doStart: found a pending task $pt")
      // A cached request does not wait on a non-cached one: it cancels that task and runs its own
      // load instead.
      if (request.isCached && !pt.request.isCached) {
        pt.cancel()
        log("doStart: cancelling a pending task")
      } else {
        if (timeoutMs != 0L)
          resetTimeout()

        pendingTask = pt
        pt.onProgressSignal.add(progressListener)
        pt.onFinishSignal.add(finishListener)
        log("doStart: waiting for pending task to finish")
        return true
      }
    }
    return false
  }

  // когда кэш пришел, он сообщает об этом нам

  private fun startCacheLoad() {
    val dt = DownloadTask(request)

    dt.forceRefresh = forceRefresh
    dt.setOnFinishCallbackFun { taskResult ->
      if (!isCancelled) onCacheRecordReady(dt.record)
    }
    dt.start()
  }

  private fun onCacheRecordReady(cacheRecord: WeatherCacheRecord?) {
    log("onCacheRecordReady: record=" + cacheRecord)
    // This local flag is separate from the updated property, which only the download finish
    // listener sets.
    var updated = false
    if (cacheRecord != null) {
      updated = cacheRecord.isUpdated(request.cacheTime)
      // A stale record still counts as fresh if it was downloaded less than updateTime ms ago;
      // with updateTime 60000 and a download 30000 ms ago, no new download starts.
      if (!updated && request.updateTime != 0L) {
        val downloadTime = cacheRecord.getDownloadMillis()
        if (!TimeUtils.isUnset(downloadTime) && TimeUtils.now() < downloadTime + request.updateTime) {
          updated = true
          log("onCacheRecordReady: updated is true because of downloadDelay")
        }
      }
      // A saved request accepts a record downloaded less than 5 seconds ago, even if that record
      // holds an error or the request is cached.
      if (request.saved && TimeUtils.now() - cacheRecord.getDownloadMillis() < 5 * 1000) {
        done()
        return
      }
      // A cached request never finishes here, so it always goes to the network unless the saved
      // case above applied.
      if (updated && cacheRecord.error == null && !request.isCached) {
        done()
        return
      }
    }

    if (!ShowcaseItemSource.isConnected()) {
      errorFinish(RsError("noConnection", "No connection"))
      return
    }
    else {
      val msg = ("before downloadWeather(), localCacheExpiresMs=" + request.cacheTime
          + ", record=" + cacheRecord
          + ", error=" + (if (cacheRecord != null)cacheRecord.error else null)
          + ", gmtNow=" + TimeUtils.now()
          )
      log(msg)
      startDownload()
    }
  }

  private fun startDownload() {
    p(
        "WeatherLoadTask.downloadWeather(), request=$request"
    )
    if (timeoutMs != 0L) resetTimeout()
    downloadTask = WeatherDownloadTask(request)
    downloadTask!!.setName("WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId)
    // Listeners are added before start so that no progress or finish event is missed.
    downloadTask!!.onProgressSignal.add(downloadProgressListener)
    downloadTask!!.onFinishSignal.add(downloadFinishListener)
    downloadTask!!.start()
  }

  private fun resetTimeout() {
    val timeout = timeoutTask

    if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")

    timeout.stop()
    timeout.start()
  }

  /**
   * Every log call in this class, including the setter and listener traces, does nothing.
   */
  override fun log(message: String) {
    // Logging is disabled for this task.
  }

  override fun toString(): String {
    return "[WeatherLoadTask] $request, uin=$uin"
  }

  companion object

  /**
   * Set this before start, because it selects which running task can be joined and is copied into
   * the cache DownloadTask.
   */
  var forceRefresh = false
}
