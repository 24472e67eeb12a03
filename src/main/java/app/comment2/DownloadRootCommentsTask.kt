/*
 * Fetches one page of root comments for a landscape and turns it into a comment tree. doInit
 * checks the page arguments, then adds a JSON POST child task built from a NewsListRequest. When
 * that child finishes, its response is parsed into a CommentsPage and stored in commentTree. If
 * the page lists any commenters, a BuildCommentTreeTask child is then added, and its result lands
 * in rootComments. Each child's finish handler is attached before the child is added. commentTree
 * and rootComments stay null until their own step succeeds.
 */
package app.comment2

import app.api.ApiEndpoints
import app.commenter.Commenter
import app.commenter.CommentsPage
import app.commenter.NewsListRequest
import app.util.BuildConfig
import report.ErrorReporter
import app.init.AppInitializer
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.d
import rs.core.p
import rs.core.severe
import rs.core.json.JsonPostTask
import rs.core.task.LoadTask
import rs.core.task.ResultTask
import rs.core.task.TaskResult

class DownloadRootCommentsTask(private val commenterToken: String, private val shortLandscapeId: String, private val page: Int, private val pageSize: Int) : LoadTask() {

  /**
   * Set to "newest" here and never changed by this class, so every request asks for that order.
   */
  private var sortOrder = "newest"
  var commenter : Commenter? = null
    private set
  var commentTree : CommentsPage? = null
    private set
  var rootComments : List<CommentNode>? = null
    private set

  /**
   * Child task that builds the node list from the parsed page. It reads the parent's commenter
   * when doRun executes, so CommentsRepository gets whatever that property holds at that moment.
   */
  class BuildCommentTreeTask(private val commentsPage: CommentsPage, private val downloadTask: DownloadRootCommentsTask) : ResultTask<List<CommentNode>>() {
    override lateinit var result: List<CommentNode>

    override fun doRun() {
      result = CommentsRepository.buildCommentTree(commentsPage, downloadTask.commenter)
    }
  }

  private fun buildCommentTree(commentsPage: CommentsPage) {
    d("DownloadRootCommentsTask", "buildCommentTree: ...")
    val buildTask = BuildCommentTreeTask(commentsPage, this)
    buildTask.onFinishSignal.add { storeRootComments(buildTask, this, it) }
    add(buildTask)

  }

  /**
   * Copies the built list into rootComments only when the child succeeded. On failure rootComments
   * keeps its earlier value. The TaskResult argument is not used.
   */
  private fun storeRootComments(buildTask: BuildCommentTreeTask, task: DownloadRootCommentsTask, it: TaskResult) {
    if (buildTask.isSuccess()) {
      d("DownloadRootCommentsTask", "buildCommentTree: root comment count " + buildTask.result.size)
      task.rootComments = buildTask.result
    }
  }

  private fun downloadRootComments() {
    d("DownloadRootCommentsTask", "downloadRootComments: ...")
    // page and pageSize go into the body as given. A negative value that doInit only reported in a
    // release build is sent unchanged.
    val newsRequest = NewsListRequest().apply {
      commenterToken = this@DownloadRootCommentsTask.commenterToken
      path = ApiEndpoints.landscapePath(this@DownloadRootCommentsTask.shortLandscapeId)
      setPage(this@DownloadRootCommentsTask.page)
      setPerPage(pageSize)
      setSortOrder(sortOrder)
    }

    val request = JsonPostTask(ApiEndpoints.commentsUrl(), newsRequest.toJson()).apply {
      headers = ApiEndpoints.defaultHeaders()
    }

    request.onFinishSignal.add {
      onRootCommentsDownloaded(
        this, request, it
      )
    }
    add(
      request,
    )
  }

  private fun onRootCommentsDownloaded(task: DownloadRootCommentsTask, request: JsonPostTask, it: TaskResult) {
    task.handleRootCommentsResult(request)
  }

  /**
   * Runs whether the request succeeded or failed. Any error is logged together with the response
   * headers and body, but only a successful response is parsed. A success whose body is missing or
   * is not a JSON object ends this task with an error.
   */
  private fun handleRootCommentsResult(r: JsonPostTask) {
    d("DownloadRootCommentsTask", "handleDownloadRootComments")
    val success = r.isSuccess()
    p("DownloadRootCommentsTask", "handleDownloadCommenterInfoResult: $success")

    r.error?.run {
      val message = this.details
      val headers = r.headers
      val body = r.responseBody
      severe("comments download error: $this, $message\nheaders...\n$headers\nbody\n$body")
    }

    if (success) {
      val jsonResponse = r.json
      if (jsonResponse == null || jsonResponse !is JsonObject) {
        errorFinish(RsError("error", "Error getting comments"))
        return
      }

      // commentTree is set for any parsed page. The tree is built only when at least one commenter
      // is listed, so an empty commenter list leaves rootComments null.
      val commentsPage = CommentsPage.parse(jsonResponse)
      commentTree = commentsPage
      if (commentsPage.commenters.isNotEmpty()) {
        buildCommentTree(commentsPage)
      }
    }
  }

  override fun doInit() {
    super.doInit()
    AppInitializer.ensureInitialized()
    d("DownloadRootCommentsTask", "doInit: lid=${shortLandscapeId}")

    // Debug builds fail fast; release builds only report the bad argument and go on
    if (page < 0) {
      val message = "Negative page number - $page"
      if (BuildConfig.DEBUG) {
        throw IllegalStateException(message)
      }
      ErrorReporter.report(IllegalArgumentException(message))
    }
    if (pageSize < 0) {
      val message = "Negative page size - $pageSize"
      if (BuildConfig.DEBUG) {
        throw IllegalStateException(message)
      }
      ErrorReporter.report(IllegalArgumentException(message))
    }

    downloadRootComments()
  }
}
