package app.comments

import androidx.lifecycle.ViewModel
import app.data.Bundle2
import app.model.ToastMessage
import commentsdata.MenuEntry
import i18n.Localizer
import loading.LoadState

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
 * The comments of one landscape, as the card's comment list and composer show them. The list shows
 * what this model holds: the comments server's address and requests are named nowhere in the app,
 * so nothing is fetched or sent; the model starts empty, replies are those its comments hold, a
 * post or a moderator action fails with an error, and the signed-in state stays off.
 * Positions are rows of the comment list: the comments in tree order, each followed by its replies.
 */
class CommentsViewModel : ViewModel() {
    /** A replies load's outcome: [status] 1 while it still runs, 0 when the replies are in. */
    class RepliesResult(val status: Int)

    val comments = CommentsValue<List<LogEntry>>(emptyList())
    val busy = CommentsValue<Boolean?>(false)
    val loadStatus = CommentsValue<LoadState?>(LoadState.DEFAULT)
    val errorMessage = CommentsValue<String?>(null)
    val loggedIn = CommentsValue<Boolean?>(false)
    /** Whether the comment input takes text. */
    val inputEnabled = CommentsValue<Boolean?>(true)

    /** The commenter's name, as entered in the card's name dialog. */
    var name: String? = null

    private var shortLandscapeId: String? = null
    private var commentHex: String? = null
    private var menuTarget: LogEntry? = null
    private var failedAction: (() -> Unit)? = null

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
        loadStatus.value = LoadState.SUCCESS
        onCommentsLoaded?.invoke(comments.value)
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

    /** The model holds every reply of its comments, so they are in at once. */
    fun loadReplies(comment: LogEntry, callback: (RepliesResult) -> Unit) {
        callback(RepliesResult(0))
    }

    fun onCommentShown(comment: LogEntry) {
    }

    /** Nothing more than the model holds can be loaded. */
    fun loadMore() {
        loadStatus.value = LoadState.SUCCESS
    }

    /**
     * Hands the menu of a row to the popup action: reply, and report by mail; the moderator's
     * actions (block, report as bad, shadow-ban) need a signed-in moderator, and none signs in.
     */
    fun insertNewComment(pos: Int, entry: LogEntry) {
        menuTarget = entry
        val menu = listOf(
            MenuEntry(0, Localizer.translate("Reply")),
            MenuEntry(4, Localizer.translate("Report")),
        )
        onPopupAction?.invoke(menu)
    }

    fun blockUser(pos: Int) {
        failServerAction(pos) { blockUser(pos) }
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

    /** A reply can't be sent without the comments server. */
    fun queueReply(text: String, target: LogEntry) {
        onReplyStatus?.invoke(LoadState.ERROR)
    }

    /** Nor can a comment. */
    fun queueComment(text: String) {
        onCommentStatus?.invoke(LoadState.ERROR)
    }

    /** The sign-in token would be traded for a commenter at the comments server: the sign-in ends undone. */
    fun onSignInSuccess(token: String) {
        onCancelSignIn?.invoke()
    }

    fun signOut() {
        logout()
    }

    fun logout() {
        loggedIn.value = false
    }

    fun onNameCancel() {
        name = null
    }
}
