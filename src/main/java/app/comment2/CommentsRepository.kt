/*
 * Keeps the cached comment tree, the comment counters and the signed-in commenter for a
 * landscape's comment thread. Direct calls run through ApiService and return at once; task-based
 * calls start a task whose finish callback, in the companion object, writes the result back into
 * comments, stats, loaded or the settings store. Sign-in state lives in YoModel.settings under
 * "commenterToken", "commenterTokenGmt" and "commenter", and commenterToken reads that store on
 * every access. pendingRequest and authTask hold the running paging task and the running sign-in
 * task. Debug builds check that each slot is empty before a new task of that kind starts, so a
 * finish handler or cancelPendingRequests must clear it first.
 */
package app.comment2

import app.api.ApiEndpoints
import app.api.ApiService

import app.commenter.BaseResponse
import app.commenter.CommentsPage
import app.commenter.CommenterHexRequest
import app.commenter.CommenterProfile
import app.commenter.Commenter

import report.ErrorReporter

import app.comments.LogEntry
import app.logging.CommentsLogger
import app.threads.ItemSource
import app.util.AdsState
import app.util.Clock

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.JsonObject

import rs.core.RsError
import rs.core.MpLogger
import rs.core.p
import rs.core.event.EventDispatcher
import util.json.JsonUtils
import rs.core.json.JsonRequestTask
import rs.core.task.Task2
import rs.core.task.TaskResult

import yo.lib.mp.model.YoModel

class CommentsRepository {

    /**
     * Dispatched only by the two login finish handlers, after a successful sign-in has been saved.
     */
    val changeEvent = EventDispatcher<CommentsRepository>()

    /**
     * Filled from the cached settings JSON, from the commenter-info API, or from a login task
     * result.
     */
    var commenter: Commenter? = null
        private set
    private var useSampleData = false

    /**
     * Top-level entries of the cached tree, with replies nested in their items. A full load
     * replaces the list and paging appends to it.
     */
    var comments: MutableList<LogEntry> = ArrayList()
        private set

    /**
     * level holds the server's total comment count and isEnabled holds whether the current
     * commenter is a moderator.
     */
    var stats: LevelState = LevelState()
        private set

    /**
     * The initial-load or paging task. It is cleared by onCommentsLoaded, onPageLoaded or
     * cancelPendingRequests.
     */
    private var pendingRequest: Task2? = null

    private var authTask: Task2? = null

    /**
     * Becomes true after the first full load. pageSize switches from the default to the server
     * count at that point.
     */
    private var loaded = false

    /**
     * The ApiService is created on the first read of api and then reused.
     */
    private val apiLazy: Lazy<ApiService> = lazy {
        createApi()
    }

    private fun createApi(): ApiService {
        return ApiService()
    }

    /**
     * Before the first load this is 50. After a load it is the smaller of 50 and the server total:
     * 0 comments gives 0, 12 gives 12 and 200 gives 50.
     */
    val pageSize: Int
        get() {
            if (stats.level == 0 && loaded) return 0
            if (!loaded) return PAGE_SIZE
            return min(PAGE_SIZE, stats.level)
        }

    private fun createSampleComment(): LogEntry {
        val comment = LogEntry()
        comment.timestamp = System.currentTimeMillis()
        comment.title = "parent 1"
        comment.author = Commenter("Author ${comment.title}")
        comment.repeatCount = 1
        comment.message = "Message from " + comment.author
        return comment
    }

    /**
     * Returns a list holding only the parent, with the replies attached as its children through
     * addItem. With pageSize 50 the range 1..<49 creates 48 replies.
     */
    private fun createSampleReplies(parent: LogEntry): List<LogEntry> {
        val list = ArrayList<LogEntry>()
        list.add(parent)
        for (i in 1..< pageSize - 1) {
            val reply = LogEntry()
            reply.timestamp = System.currentTimeMillis()
            reply.title = "child $i"
            reply.level = parent.level + 1
            reply.tag = parent.title
            reply.author = Commenter("Author ${reply.title}")
            reply.repeatCount = 1
            reply.message = "Reply message $i"
            parent.addItem(reply)
        }
        return list
    }

    /**
     * Synchronous main-thread load of the whole thread that contains commentHex. It first asks the
     * server for the root parent, then fetches the comments page for that root. A null response
     * from either call returns a Result that carries an RsError and no comments.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): Result {
        CommentsLogger.logInfo("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        ItemSource.assertMainThread()
        val roots: List<LogEntry>
        if (useSampleData) {
            val comment = createSampleComment()
            stats.level = pageSize
            roots = createSampleReplies(comment)
        }
        else {
            val rootParentResponse = api.getRootParent(commentHex)
            if (rootParentResponse == null) return  Result(null, RsError("Error"))
            val parentHex = rootParentResponse.rootParentHex
            // The server answers "root" when commentHex is itself top-level, and then the
            // comment's own hex is used. Otherwise the tree is fetched from the returned parent.
            val rootHex = if ("root" != parentHex) parentHex else commentHex
            val token = commenterToken ?: "anonymous"
            val response = api.getCommentsPage(token, "/l/$landscapeId", rootHex)
            if (response == null) return Result(null, RsError("Error"))

            // The moderator flag is only taken from the response when a commenter is known.
            // Anonymous loads leave it unchanged.
            if (commenter != null) {
                stats.isEnabled = response.isModerator
            }
            stats.level = response.totalComments
            roots = buildCommentTree(response, commenter)
        }
        // The roots are copied into a new list, so later adds and removes on comments do not
        // change the list that buildCommentTree returned.
        comments = ArrayList(roots)
        loaded = true
        return Result(comments, null)
    }

    /**
     * Returns null when no token is stored. A cached "commenter" JSON takes priority over a
     * network call. A fetched commenter is written back to settings so the next call skips the
     * request.
     */
    fun loadCommenter(): Commenter? {
        ItemSource.assertMainThread()
        val token = commenterToken
        if (token == null) return null
        val json = YoModel.settings.getString("commenter", null)
        if (json != null) {
            val commenter = Commenter.parse(JsonUtils.parse(json))
            this.commenter = commenter
            return commenter
        }
        val response = api.getCommenterInfo(token)
        // On a failed request the field is returned as it stands, which may still hold an earlier
        // commenter.
        if (response == null) return commenter
        val commenter = response.commenter
        if (commenter != null) {
            this.commenter = commenter
            YoModel.settings.setString("commenter", commenter.toJson())
        }
        return this.commenter
    }

    /**
     * Always fetches page 1 with PAGE_SIZE entries. onCommentsLoaded applies the result and clears
     * pendingRequest.
     */
    fun requestComments(showLandscapeId: String): Task2 {
        if (MpLogger.rd) check(pendingRequest == null)
        val task = DownloadRootCommentsTask(commenterToken ?: "anonymous", showLandscapeId, 1, PAGE_SIZE)
        task.onFinishSignal.add { onCommentsLoaded(this, task, it) }
        pendingRequest = task
        task.start()
        return task
    }

    /**
     * The next page number comes from the cached count. For example, 100 cached entries with
     * pageSize 50 gives page 3. onPageLoaded appends the result.
     */
    fun requestNextPage(shortLandscapeId: String): DownloadRootCommentsTask {
        ItemSource.assertBackgroundThread()
        if (MpLogger.rd) check(pendingRequest == null)

        val page = comments.size / pageSize + 1
        CommentsLogger.logInfo("CommentsRepository", "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$page, size=$pageSize")
        val task = DownloadRootCommentsTask(commenterToken ?: "anonymous", shortLandscapeId, page, pageSize)
        task.onFinishSignal.add { onPageLoaded(this, task, it) }
        pendingRequest = task
        task.start()
        return task
    }

    /**
     * Fetches the replies under parentItem, using its title as the root comment id. The builder
     * must return exactly one node, and that node's children replace parentItem.items in the
     * cached tree.
     */
    fun requestSubTree(landscapeId: String, parentItem: LogEntry): List<LogEntry>? {
        CommentsLogger.logInfo("CommentsRepository", "requestSubTree: landscape=$landscapeId, parent=${parentItem.title}")
        ItemSource.assertMainThread()
        // The commenter token is passed when signed in, so the subtree is fetched with the
        // signed-in identity.
        val response = api.getCommentsPage(token = commenterToken ?: "anonymous", landscapeId = "/l/$landscapeId", rootCommentId = parentItem.title)
        if (response == null) return null
        val commentTreeBuilder = CommentTreeBuilder()
        commentTreeBuilder.commenter = commenter
        val tree = commentTreeBuilder.buildSubTree(parentItem, response.comments, response.commenters)
        check(tree.size == 1)
        parentItem.items = tree.first().items
        return tree
    }

    fun setCustomName(name: String?) {
        // A null name throws here, so "customName" is never written with null.
        checkNotNull(name)
        CommentsLogger.logInfo("CommentsRepository", "setting customName $name")
        YoModel.settings.setString("customName", name)
    }

    /**
     * Only one sign-in task is expected at a time. onLoginResult saves the token and commenter and
     * clears authTask.
     */
    fun loginWithToken(accessToken: String): Task2 {
        if (MpLogger.rd) check(authTask == null)
        val task = SignWithGoogleTokenTask(accessToken)
        task.onFinishSignal.add { onLoginResult(this, task, it) }
        authTask = task
        task.start()
        return task
    }

    /**
     * Same flow as loginWithToken, but onHuaweiLoginResult handles the result.
     */
    fun loginWithHuaweiId(huaweiIdToken: String): Task2 {
        if (MpLogger.rd) check(authTask == null)
        val task = SignInWithHuaweiTokenTask(huaweiIdToken)
        task.onFinishSignal.add { onHuaweiLoginResult(this, task, it) }
        authTask = task
        task.start()
        return task
    }

    /**
     * Removing the three keys makes isLoggedIn false and commenterToken null. The moderator flag
     * is reset, while the in-memory commenter and comments are kept.
     */
    fun signOut() {
        CommentsLogger.logInfo("CommentsRepository", "signOut")
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenterTokenGmt")
        YoModel.settings.remove("commenter")
        stats.isEnabled = false
    }

    /**
     * Downloads page 1 with a single entry only to read isModerator from the response. The task is
     * not stored in pendingRequest, so cancelPendingRequests does not cancel it.
     */
    fun requestModeratorStatus(shortLandscapeId: String): Task2 {
        ItemSource.assertBackgroundThread()
        val task = DownloadRootCommentsTask(commenterToken ?: "anonymous", shortLandscapeId, page = 1, pageSize = 1)
        task.onFinishSignal.add { onModeratorChecked(task, this, it) }
        task.start()
        return task
    }

    /**
     * Posts the profile JSON to the update endpoint. The finish handler saves the name as
     * customName only when the server reports success.
     */
    fun updateProfileName(name: String): Task2 {
        p("CommentsRepository", "updateProfileName: $name")
        ItemSource.assertBackgroundThread()
        val profile = CommenterProfile()
        profile.commenterToken = commenterToken ?: "anonymous"
        profile.name = name
        val data = profile.toJson()
        val endpoints = ApiEndpoints
        val url = endpoints.updateProfileUrl()
        val request = JsonRequestTask(url, data)
        request.setHeaders(endpoints.headers())
        request.onFinishSignal.add { onProfileNameUpdated(request, this, name, it) }
        request.start()
        return request
    }

    /**
     * No finish listener is attached here, so the caller reads the result from the returned task.
     * The token in the request may be null.
     */
    fun requestCommenterInfo(commenterHex: String): Task2 {
        val url = ApiEndpoints.commenterInfoUrl()
        val commenterHex = CommenterHexRequest(commenterToken = commenterToken, commenterHex = commenterHex).toJson()
        val request = JsonRequestTask(url, commenterHex)
        request.start()
        return request
    }

    /**
     * Returns false without a stored token or when the request returns nothing.
     */
    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        CommentsLogger.logInfo("CommentsRepository", "blockCommenter: comment=$commentHex")
        ItemSource.assertMainThread()
        val token = commenterToken ?: return false
        val response = api.blockCommenter(token, commenterHex, commentHex)
        return response?.success ?: false
    }

    /**
     * The delete request runs on the IO dispatcher and yields null when no token is stored. The
     * cached entry is then removed whether or not the server reported success.
     */
    suspend fun deleteComment(hex: String): Boolean {
        CommentsLogger.logInfo("CommentsRepository", "deleteComment: $hex")
        ItemSource.assertBackgroundThread()
        val response = withContext(Dispatchers.IO) {
            val token = commenterToken ?: return@withContext null
            api.deleteComment(token, hex)
        }
        // Each top-level entry is checked first, then its subtree. The loop breaks right after
        // comments.remove, so the list's iterator is never advanced after the change.
        for (it in comments) {
            if (it.title == hex) {
                comments.remove(it)
                break
            } else {
                if (removeCommentFromTree(it, hex)) {
                    break
                }
            }
        }
        val ok = response?.success ?: false
        // A report is sent only when the server answered with a failure, a banner is shown and
        // debug mode is off. A null response sends nothing.
        if (response != null && !ok) {
            if (AdsState.bannerShown && !AdsState.debugEnabled) {
                val writer = ErrorReporter
                writer.put("message", response.message)
                writer.put("hex", hex)
                writer.reportException(RuntimeException("Error deleting comment"))
            }
        }
        // The total is lowered only on confirmed success. This also happens when the deleted entry
        // was a nested reply.
        if (ok) {
            stats.level--
        }
        return ok
    }

    /**
     * Needs both a stored token and a loaded commenter, and checkNotNull throws if either is
     * missing. A top-level post without parentHex is sent with the parent "root".
     */
    fun postComment(landscapeId: String, text: String, parentHex: String? = null): LogEntry? {
        val writer = CommentsLogger
        writer.logInfo("CommentsRepository", "postComment: $landscapeId")
        ItemSource.assertMainThread()
        val response = api.postComment(checkNotNull(commenterToken), "/l/$landscapeId", text, parentHex ?: "root")
        if (response == null) return null
        // An unsuccessful response drops the saved token, so isLoggedIn becomes false until the
        // next sign-in.
        if (!response.success) {
            writer.logInfo("CommentsRepository", "postComment: removing saved token")
            YoModel.settings.remove("commenterToken")
            return null
        }
        val c = checkNotNull(commenter)
        val commentTreeBuilder = CommentTreeBuilder()
        commentTreeBuilder.commenter = c
        val newComment = commentTreeBuilder.buildComment(c, response)
        // Posts by a moderator are marked pinned.
        newComment.pinned = stats.isEnabled
        writer.logInfo("CommentsRepository", "postComment: added comment ${response.commentHex}")
        // A reply must have its parent in the cached tree or checkNotNull throws. Replies are not
        // added to stats.level.
        if (parentHex != null) {
            val parent = checkNotNull(findComment(parentHex))
            parent.addItem(newComment)
            return newComment
        }
        // A new top-level comment goes to the front of the list and raises the total by one.
        stats.level += 1
        comments.add(0, newComment)
        return newComment
    }

    /**
     * Clearing both slots lets the next request or login pass its debug check.
     */
    fun cancelPendingRequests() {
        authTask?.cancel()
        authTask = null
        pendingRequest?.cancel()
        pendingRequest = null
    }

    /**
     * Depth-first search for the entry with the given title. When found, the parent's items are
     * replaced with a copy that lacks the child, and the method returns at once, so the iterator
     * is not used again.
     */
    private fun removeCommentFromTree(entry: LogEntry, hex: String): Boolean {
        val it = entry.items.iterator()
        while (it.hasNext()) {
            val child = it.next()
            if (child.title == hex) {
                val a = ArrayList(entry.items)
                a.remove(child)
                entry.items = a
                return true
            }

            if (child.items.isNotEmpty()) {
                if (removeCommentFromTree(child, hex)) return true
            }
        }

        return false
    }

    /**
     * Depth-first search by title over the whole cached tree. The first match is returned.
     */
    private fun findComment(hex: String): LogEntry? {
        for (it in comments) {
            if (hex == it.title) return it
            val found = findInSubtree(it, hex)
            if (found != null) return found
        }
        return null
    }

    private fun findInSubtree(entry: LogEntry, hex: String): LogEntry? {
        for (it in entry.items) {
            if (it.title == hex) return it
            if (it.items.isEmpty()) continue
            val found = findInSubtree(it, hex)
            if (found != null) return found
        }
        return null
    }

    val customName: String?
        get() = YoModel.settings.getString("customName", null)

    /**
     * Only checks that a token key exists. It does not validate the token.
     */
    val isLoggedIn: Boolean
        get() = YoModel.settings.has("commenterToken")

    private val api: ApiService
        get() = apiLazy.value

    companion object {
        const val PAGE_SIZE = 50

        /**
         * On failure, comments is null and error is set. On success, comments is the repository's
         * live list.
         */
        class Result(val comments: MutableList<LogEntry>?, val error: RsError? = null)

        /**
         * Read from settings on each access, so sign-in and sign-out take effect right away.
         */
        val commenterToken: String?
            get() = YoModel.settings.getString("commenterToken", null)

        /**
         * pendingRequest is cleared before any check, so a task that returns no tree still frees
         * the slot. Success is judged only by commentTree and rootComments being non-null.
         */
        private fun onCommentsLoaded(
            repo: CommentsRepository,
            task: DownloadRootCommentsTask,
            it: TaskResult,
        ) {
            repo.pendingRequest = null
            val response = task.commentTree ?: return
            val rootComments = task.rootComments ?: return
            /**
             * The moderator flag is only updated, and the change logged, when a commenter is known
             * and the value differs.
             */
            if (repo.commenter != null) {
                if (repo.stats.isEnabled != response.isModerator) {
                    repo.stats.isEnabled = response.isModerator
                    CommentsLogger.logInfo(
                        "CommentsRepository", "requestCommentsAsync: isModerator=${response.isModerator}"
                    )
                }
            }
            repo.stats.level = response.totalComments

            repo.comments = ArrayList(rootComments)
            repo.loaded = true
        }

        /**
         * A failed or empty page frees pendingRequest and leaves the cache unchanged.
         */
        private fun onPageLoaded(
            repo: CommentsRepository,
            task: DownloadRootCommentsTask,
            it: TaskResult,
        ) {
            repo.pendingRequest = null
            if (!task.isSuccess()) return
            val response = task.commentTree ?: return
            val rootComments = task.rootComments ?: return
            repo.stats.level = response.totalComments

            // The loaded page must not end with the last cached item
            check(repo.comments.isEmpty() || repo.comments.last() != rootComments.lastOrNull())

            // The new page is appended after the cached entries, and the next requestNextPage
            // derives its page number from the larger count.
            repo.comments.addAll(rootComments)
            CommentsLogger.logInfo("CommentsRepository", "requestCommentsWithPaging: total cached items count=${repo.comments.size} of ${repo.stats.level}")
        }

        /**
         * Builds only the top-level entries of the response and its commenters, with replies
         * nested under them. The elapsed build time is logged.
         */
        fun buildCommentTree(response: CommentsPage, commenter: Commenter?): MutableList<LogEntry> {
            val commentTreeBuilder = CommentTreeBuilder()
            commentTreeBuilder.commenter = commenter
            p("CommentsRepository", "buildCommentTreeFromResponse: ${response.comments.size} comments")
            val startTime = Clock.now()
            val rootItems = commentTreeBuilder.buildRootItems(response.comments, response.commenters)
            p("CommentsRepository", "buildCommentTreeFromResponse: ${rootItems.size} root items")
            p("CommentsRepository", "buildCommentTreeFromResponse: finished after ${(Clock.now() - startTime) / 1000.0f} ms")
            return rootItems
        }

        /**
         * On success the token, the current Clock time and the commenter JSON are saved before the
         * field is set and changeEvent fires. A failed login only frees the auth slot.
         */
        private fun onLoginResult(
            repo: CommentsRepository,
            task: SignWithGoogleTokenTask,
            it: TaskResult
        ) {
            repo.authTask = null
            if (task.isSuccess()) {
                val commenter = task.commenter
                val data = commenter.toJson()
                YoModel.settings.setString("commenterToken", task.commenterToken)
                YoModel.settings.setLong("commenterTokenGmt", Clock.now())
                YoModel.settings.setString("commenter", data)
                repo.commenter = commenter
                repo.changeEvent.dispatch(repo)
            }
        }

        /**
         * Same persistence steps as onLoginResult, for the Huawei sign-in task.
         */
        private fun onHuaweiLoginResult(
            repo: CommentsRepository,
            task: SignInWithHuaweiTokenTask,
            it: TaskResult
        ) {
            repo.authTask = null
            if (task.isSuccess()) {
                val commenter = task.commenter
                val data = commenter.toJson()
                YoModel.settings.setString("commenterToken", task.commenterToken)
                YoModel.settings.setLong("commenterTokenGmt", Clock.now())
                YoModel.settings.setString("commenter", data)
                repo.commenter = commenter
                repo.changeEvent.dispatch(repo)
            }
        }

        /**
         * Updates the moderator flag only when the task succeeded, a tree came back and the value
         * differs.
         */
        private fun onModeratorChecked(
            task: DownloadRootCommentsTask,
            repo: CommentsRepository,
            it: TaskResult,
        ) {
            if (!task.isSuccess()) return
            if (task.commentTree == null) return
            val response = checkNotNull(task.commentTree)
            if (response.isModerator != repo.stats.isEnabled) {
                CommentsLogger.logInfo(
                    "CommentsRepository", "updateModeratorStatus: isModerator=${response.isModerator}"
                )
                repo.stats.isEnabled = response.isModerator
            }
        }

        /**
         * ok is true only when the body parses as a JSON object whose response reports success. A
         * failure is sent to ErrorReporter only when the server included a message.
         */
        private fun onProfileNameUpdated(
            task: JsonRequestTask,
            repo: CommentsRepository,
            name: String,
            it: TaskResult,
        ) {
            var ok = false
            val json = task.getJson()
            if (json != null && json is JsonObject) {
                val response = BaseResponse.parse(json)
                if (!response.isSuccess && response.message != null) {
                    ErrorReporter.reportException(Error("Error updating name: ${response.message}"))
                }
                ok = response.isSuccess
            }
            CommentsLogger.logInfo("CommentsRepository", "updateProfileName: success=$ok")
            if (ok) {
                repo.setCustomName(name)
            }
        }
    }
}
