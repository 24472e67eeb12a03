package app.comments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comment2.CommentsRepository
import app.data.Bundle2
import app.model.ToastMessage
import commentsdata.MenuEntry
import i18n.Localizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import loading.LoadState
import rs.core.RsError

/**
 * A value that its observers hear each change of. Observers are functions, added and removed as
 * they are (the comment list says observer, the card listener).
 */
class CommentsValue<T>(initial: T) {
    private val observers = ArrayList<(T) -> Unit>()

    var value: T = initial
        set(v) {
            field = v
            observers.toList().forEach { it(v) }
        }

    fun addObserver(observer: (T) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }

    fun hasObserver(observer: (T) -> Unit): Boolean = observers.contains(observer)

    fun addListener(observer: (T) -> Unit) = addObserver(observer)

    fun removeListener(observer: (T) -> Unit) = removeObserver(observer)

    fun hasListener(observer: (T) -> Unit): Boolean = hasObserver(observer)
}

/**
 * The comments of one landscape, as the card's comment list and composer show them, from the
 * comments server through the CommentsRepository: the landscape's page of top-level comments with
 * their replies (or, for a linked comment, its top-level comment's tree). While it loads the list's
 * footer shows progress; a failed load shows the error with a retry (loadMore). Posting and blocking
 * need a signed-in commenter (the repository's token): without one a post asks for the sign-in.
 * The moderator's report as bad and shadow-ban have no request, so they fail with an error.
 * Positions are rows of the comment list: the comments in tree order, each followed by its replies.
 */
class CommentsViewModel : ViewModel() {
    /** A replies load's outcome: [status] 1 while it still runs, 0 when the replies are in. */
    class RepliesResult(val status: Int)

    val comments = CommentsValue<List<LogEntry>>(emptyList())
    val busy = CommentsValue<Boolean?>(false)
    val loadStatus = CommentsValue<LoadState?>(LoadState.DEFAULT)
    val errorMessage = CommentsValue<String?>(null)
    private val repository = CommentsRepository()
    val loggedIn = CommentsValue<Boolean?>(repository.isLoggedIn)
    /** Whether the comment input takes text. */
    val inputEnabled = CommentsValue<Boolean?>(true)

    /** The commenter's name, as entered in the card's name dialog. */
    var name: String? = null

    private var shortLandscapeId: String? = null
    private var commentHex: String? = null
    private var menuTarget: LogEntry? = null
    private var failedAction: (() -> Unit)? = null
    private var loaded = false

    private var onCommentsLoaded: ((List<LogEntry>) -> Unit)? = null
    private var onPosted: ((Int, LogEntry) -> Unit)? = null
    private var onReplyInserted: ((Int, LogEntry) -> Unit)? = null
    private var onReply: ((Int, LogEntry) -> Unit)? = null
    private var onSendEmail: ((String, CharSequence) -> Unit)? = null
    private var onPopupAction: ((List<MenuEntry>) -> Unit)? = null
    private var onShowCommentActionsPopup: ((Int, String) -> Unit)? = null
    private var onReport: ((Int, String) -> Unit)? = null
    private var onScrollTo: ((Int) -> Unit)? = null
    private var onNameRequest: ((String) -> Unit)? = null
    private var onReplyStatus: ((LoadState) -> Unit)? = null
    private var onCommentStatus: ((LoadState) -> Unit)? = null
    private var onSignInRequired: (() -> Unit)? = null
    private var onCancelSignIn: (() -> Unit)? = null
    private var onMessage: ((ToastMessage) -> Unit)? = null

    fun signedIn(): CommentsValue<Boolean?> = loggedIn

    fun loading(): CommentsValue<Boolean?> = busy

    fun comments(): CommentsValue<List<LogEntry>> = comments

    fun setOnCommentsLoaded(callback: (List<LogEntry>) -> Unit) {
        onCommentsLoaded = callback
    }

    fun setOnPosted(callback: (Int, LogEntry) -> Unit) {
        onPosted = callback
    }

    fun setOnReplyInserted(callback: (Int, LogEntry) -> Unit) {
        onReplyInserted = callback
    }

    /** Hears a reply asked for a row: its position and comment. */
    fun setOnReply(callback: (Int, LogEntry) -> Unit) {
        onReply = callback
    }

    /** Hears a mail to write: its subject and text. */
    fun setOnSendEmail(callback: (String, CharSequence) -> Unit) {
        onSendEmail = callback
    }

    fun setOnPopupAction(callback: (List<MenuEntry>) -> Unit) {
        onPopupAction = callback
    }

    fun setOnShowCommentActionsPopup(callback: (Int, String) -> Unit) {
        onShowCommentActionsPopup = callback
    }

    fun setOnReport(callback: (Int, String) -> Unit) {
        onReport = callback
    }

    fun setOnScrollTo(callback: (Int) -> Unit) {
        onScrollTo = callback
    }

    fun setOnNameRequest(callback: (String) -> Unit) {
        onNameRequest = callback
    }

    fun setOnReplyStatus(callback: ((LoadState) -> Unit)?) {
        onReplyStatus = callback
    }

    fun setOnCommentStatus(callback: (LoadState) -> Unit) {
        onCommentStatus = callback
    }

    fun setOnSignInRequired(callback: () -> Unit) {
        onSignInRequired = callback
    }

    fun setOnCancelSignIn(callback: () -> Unit) {
        onCancelSignIn = callback
    }

    fun setOnMessage(callback: (ToastMessage) -> Unit) {
        onMessage = callback
    }

    /** Takes the list's arguments: the landscape's short id ("shortId") and a comment to show ("hex"). */
    fun initialize(args: Bundle2) {
        shortLandscapeId = args.getString("shortId")
        commentHex = args.getString("hex")
        load()
    }

    private fun load() {
        val id = shortLandscapeId ?: return
        loadStatus.value = LoadState.PROGRESS
        val hex = commentHex
        if (hex != null) {
            // posted: the repository answers at once, and the list may be laying out now
            viewModelScope.launch(Dispatchers.Main) {
                val result = repository.requestCommentTree(id, hex)
                onLoaded(result.comments, result.error)
            }
            return
        }
        val task = repository.requestComments(id)
        task.onFinishSignal.add { onLoaded(if (task.isSuccess()) repository.comments else null, task.error) }
    }

    /** The footer's message is read when its error row is made, so it is set before the state. */
    private fun onLoaded(list: List<LogEntry>?, error: RsError?) {
        if (list == null) {
            errorMessage.value = Localizer.translate(error?.message ?: "Error")
            loadStatus.value = LoadState.ERROR
            return
        }
        loaded = true
        errorMessage.value = null
        loadStatus.value = LoadState.DEFAULT
        comments.value = ArrayList(list)
    }

    /** The comments in list order: each comment followed by its replies, depth first. */
    private fun rows(): List<LogEntry> {
        val result = ArrayList<LogEntry>()
        fun addTree(entry: LogEntry) {
            result.add(entry)
            entry.items.forEach { addTree(it) }
        }
        comments.value.forEach { addTree(it) }
        return result
    }

    private fun entryAt(pos: Int): LogEntry? = rows().getOrNull(pos)

    fun replyTo(pos: Int) {
        val entry = entryAt(pos) ?: return
        onReply?.invoke(pos, entry)
    }

    /** Loads the comment's replies again (the server's tree under it); they replace its items. */
    fun loadReplies(comment: LogEntry, callback: (RepliesResult) -> Unit) {
        val id = shortLandscapeId ?: return
        if (repository.requestSubTree(id, comment) == null) errorMessage.value = Localizer.translate("Error")
        callback(RepliesResult(0))
    }

    fun onCommentShown(comment: LogEntry) {
    }

    /** The footer's retry: a failed load is made again (one page holds the landscape's comments). */
    fun loadMore() {
        if (!loaded) load()
    }

    /** Hands the menu of a row to the popup action: reply, block (signed in) and report by mail. */
    fun insertNewComment(pos: Int, entry: LogEntry) {
        menuTarget = entry
        val menu = listOfNotNull(
            MenuEntry(0, Localizer.translate("Reply")),
            MenuEntry(1, Localizer.translate("Block")).takeIf { repository.isLoggedIn },
            MenuEntry(4, Localizer.translate("Report")),
        )
        onPopupAction?.invoke(menu)
    }

    /** Blocks the row's author for the signed-in commenter. */
    fun blockUser(pos: Int) {
        val entry = menuTarget ?: entryAt(pos) ?: return
        if (!repository.blockCommenter(entry.author.commenterHex, entry.title)) {
            failServerAction(pos) { blockUser(pos) }
            return
        }
        onMessage?.invoke(ToastMessage(Localizer.translate("Blocked"), false))
    }

    fun reportBadComment(pos: Int) {
        failServerAction(pos) { reportBadComment(pos) }
    }

    fun shadowBanUser(pos: Int) {
        failServerAction(pos) { shadowBanUser(pos) }
    }

    /** A server action can't be sent: the row's error dialog offers to try it again. */
    private fun failServerAction(pos: Int, action: () -> Unit) {
        failedAction = action
        onReport?.invoke(pos, Localizer.translate("Error"))
    }

    fun confirmRetry(pos: Int) {
        failedAction?.invoke()
    }

    /** Reports the row's comment by mail: its id, author and text. */
    fun reportComment(pos: Int) {
        val entry = menuTarget ?: entryAt(pos) ?: return
        val text = "id=" + entry.title + "\n" + entry.author.name + ":\n" + entry.message
        onSendEmail?.invoke(Localizer.translate("Report"), text)
    }

    /** The delete was confirmed: the list takes the row out (with undo), then [takeCommentAt]. */
    fun confirmDelete(pos: Int) {
        onScrollTo?.invoke(pos)
    }

    /** Takes a deleted comment out of the model. */
    fun takeCommentAt(entry: LogEntry) {
        if (comments.value.contains(entry)) {
            comments.value = comments.value - entry
            return
        }
        for (row in rows()) {
            if (row.items.contains(entry)) {
                row.items = row.items - entry
                return
            }
        }
    }

    fun queueReply(text: String, target: LogEntry) {
        post(text, target, onReplyStatus)
    }

    fun queueComment(text: String) {
        post(text, null, onCommentStatus)
    }

    /** Posts as the signed-in commenter; with none the sign-in is asked for first. */
    private fun post(text: String, target: LogEntry?, status: ((LoadState) -> Unit)?) {
        val id = shortLandscapeId ?: return
        if (!repository.isLoggedIn) {
            onSignInRequired?.invoke()
            return
        }
        status?.invoke(LoadState.PROGRESS)
        val entry = if (repository.commenter == null && repository.loadCommenter() == null) null
            else repository.postComment(id, text, target?.title)
        loggedIn.value = repository.isLoggedIn
        if (entry == null) {
            status?.invoke(LoadState.ERROR)
            return
        }
        status?.invoke(LoadState.SUCCESS)
        onPosted?.invoke(if (target == null) -1 else rows().indexOf(target), entry)
    }

    /** The sign-in's token is traded for a commenter at the comments server. */
    fun onSignInSuccess(token: String) {
        val task = repository.loginWithToken(token)
        task.onFinishSignal.add {
            loggedIn.value = repository.isLoggedIn
            if (!task.isSuccess()) onCancelSignIn?.invoke()
        }
    }

    fun signOut() {
        logout()
    }

    fun logout() {
        repository.signOut()
        loggedIn.value = false
    }

    fun onNameCancel() {
        name = null
    }

    override fun onCleared() {
        repository.cancelPendingRequests()
    }
}
