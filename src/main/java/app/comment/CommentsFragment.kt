/*
 * Shows a threaded comment list in a RecyclerView supplied by the caller, turning LogEntry data
 * from a CommentsViewModel shared with the parent fragment into CommentItem rows and ListGroup
 * containers held by a CommentsAdapter. initialize must run once the fragment is attached to a
 * parent fragment and has arguments; it registers observers and callbacks and then starts the view
 * model. Row events from adapterListener go to the view model, which answers through callbacks
 * that insert, restructure or remove rows. A popup menu leads to confirmation or error dialogs and
 * an undo snackbar, and the delete is committed to the view model only if the snackbar is
 * dismissed without undo.
 */
package app.comment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.res.BoolResources
import app.data.Bundle2
import app.ui.intent.toMap
import com.google.android.material.snackbar.Snackbar
import commentlist.CommentItem
import commentlist.CommentItemListener
import loading.LoadState
import commentsdata.MenuEntry
import app.comments.CommentsViewModel
import app.comments.LogEntry
import app.thumbnail.DrawableResources
import commentsres.PopUpResources
import app.thumbnail.StyleResources
import grouplist.ItemGroup
import i18n.Localizer
import rs.core.logDebug

class CommentsFragment : Fragment() {
    private lateinit var parentListView: RecyclerView
    private lateinit var commentsAdapter: CommentsAdapter
    private lateinit var viewModel: CommentsViewModel
    /**
     * Receives error messages forwarded from the view model; while null, those messages are
     * dropped.
     */
    private var onLoadingError: ((String?) -> Unit)? = null
    private var onCommentEdited: ((LoadState) -> Unit)? = null
    /**
     * Set to false when a delete snackbar appears and to true on undo; it is read only by the
     * dismissal log line.
     */
    private var cancelled: Boolean = false
    /**
     * The observers are kept in fields so that the same instances reach addObserver, hasObserver
     * and removeObserver; a fresh lambda at each call would not match the one registered.
     */
    private val dataChangedObserver: (Boolean?) -> Unit = { onDataChanged(it) }
    private val editObserver: (LoadState?) -> Unit = { onEditResultChanged(it) }
    private val commentsObserver: (List<LogEntry>?) -> Unit = { onCommentsLoaded(it) }
    private val editVisibilityObserver: (Boolean?) -> Unit = { onEditInProgressChanged(it) }
    /**
     * One listener instance is shared by every CommentItem this fragment creates.
     */
    private val adapterListener: CommentItemListener = object : CommentItemListener {
        override fun onReply(pos: Int, item: LogEntry) {
            logDebug("CommentsFragment", "onReply: pos=" + pos + ", item=" + item)
            viewModel.replyTo(pos)
        }

        override fun onShowMore(pos: Int, item: CommentItem) {
            logDebug("CommentsFragment", "onShowMore: pos=" + pos + ", item=" + item.comment)
            // The row is marked loading and redrawn before the asynchronous reply load starts, so
            // the spinner appears at once.
            item.setLoading(true)
            commentsAdapter.notifyItemChanged(pos)
            viewModel.loadReplies(item.comment) { result ->
                logDebug("CommentsFragment", "onLoadMore: " + result)
                // A status of 1 leaves the row loading; any other status clears the spinner and
                // then rebuilds the row's container so the loaded replies have a group to sit in.
                if (result.status == 1) {
                    item.setLoading(true)
                    commentsAdapter.notifyItemChanged(pos)
                } else {
                    item.setLoading(false)
                    commentsAdapter.notifyItemChanged(pos)
                    // The row is read again from the adapter at pos rather than taken from the
                    // captured item, so the restructuring acts on whatever currently sits at that
                    // position.
                    val comment = commentsAdapter.getItem(pos) as CommentItem
                    if (comment.childGroup == null) {
                        detachComment(comment)
                    } else {
                        relocateComment(comment)
                    }
                }
            }
        }

        override fun onShowMenu(view: View, pos: Int, item: LogEntry) {
            logDebug("CommentsFragment", "onShowMenu: pos=" + pos + ", item=" + item)
            showCommentMenu(view, pos, item)
        }

        override fun onItemShown(pos: Int, item: CommentItem) {
            viewModel.onCommentShown(item.comment)
        }
    }

    override fun onDestroy() {
        // viewModel is lateinit and is assigned only in initialize; without this check, destroying
        // a fragment that was never initialized would throw UninitializedPropertyAccessException.
        if (this::viewModel.isInitialized) {
            viewModel.busy.removeObserver(editVisibilityObserver)
            viewModel.comments.removeObserver(commentsObserver)
            viewModel.loadStatus.removeObserver(editObserver)
            viewModel.errorMessage.removeObserver(::onLoadingErrorUpdated)
            viewModel.loggedIn.removeObserver(dataChangedObserver)
        }

        super.onDestroy()
    }

    private fun notifyAdapterChanged() {
        commentsAdapter.notifyDataSetChanged()
    }

    fun initialize(parentListView: RecyclerView, commentsAdapter: CommentsAdapter) {
        this.parentListView = parentListView
        this.commentsAdapter = commentsAdapter
        // The view model is scoped to the parent fragment, so siblings share its state;
        // requireParentFragment throws if this fragment is not nested in another fragment.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.loadStatus.addObserver(editObserver)
        viewModel.errorMessage.addObserver(::onLoadingErrorUpdated)
        viewModel.busy.addObserver(editVisibilityObserver)
        // Loaded comments reach the adapter by two routes: this direct callback always populates,
        // while the comments observer populates only an empty adapter.
        viewModel.setOnCommentsLoaded { items -> populateComments(items) }
        viewModel.comments.addObserver(commentsObserver)
        viewModel.setOnPosted { pos, item -> addPostedComment(pos, item) }
        viewModel.setOnReplyInserted { pos, item -> addCommentAt(pos, item) }
        // Only this observer is guarded, so calling initialize a second time adds no duplicate
        // login observer but does re-add the others.
        if (!viewModel.loggedIn.hasObserver(dataChangedObserver)) {
            viewModel.loggedIn.addObserver(dataChangedObserver)
        }

        viewModel.setOnSendEmail { subject, message -> sendEmail(subject, message) }
        // requireArguments throws when no arguments were set; newInstance always sets them, e.g.
        // newInstance("abc", null) yields a map holding only shortId.
        val bundle = requireArguments()
        viewModel.initialize(Bundle2(bundle.toMap()))
    }

    fun onLoadingErrorUpdated(message: String?) {
        onLoadingError?.invoke(message)
    }

    fun setOnLoadingError(callback: ((String?) -> Unit)?) {
        onLoadingError = callback
    }

    fun setOnCommentEdited(callback: ((LoadState) -> Unit)?) {
        onCommentEdited = callback
    }

    private fun onEditResultChanged(state: LoadState?) {
        if (state != null) {
            onCommentEdited?.invoke(state)
        }
    }

    /**
     * A null list fails checkNotNull with IllegalStateException. A non-empty list fills the
     * adapter only while it is empty, so later lists are ignored unless they are empty, which
     * clears the adapter.
     */
    private fun onCommentsLoaded(comments: List<LogEntry>?) {
        checkNotNull(comments)
        if (commentsAdapter.itemCount == 0) {
            populateComments(comments)
        } else if (comments.isEmpty()) {
            commentsAdapter.clear()
        }
    }

    private fun onEditInProgressChanged(busy: Boolean?) {
        checkNotNull(busy)
        // busy=true disables input in the edit fragment; when no fragment carries that tag the
        // lookup returns null and nothing changes.
        findEditFragment()?.setInputEnabled(!busy)
    }

    private fun findEditFragment(): CommentEditFragment? {
        return childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment?
    }

    /**
     * Each top-level entry becomes a depth-1 row with no parent, wrapped in its own ListGroup that
     * the row also points to as its child group, then added and expanded.
     */
    private fun populateComments(comments: List<LogEntry>) {
        val ts = System.currentTimeMillis()
        for (entry in comments) {
            val ci = CommentItem(null, entry, 1, adapterListener)
            val group = ListGroup(ci)
            ci.attachChildGroup(group)
            commentsAdapter.add(group)
            group.setExpanded(true)
        }

        logDebug("CommentsFragment", "populateComments: fininshed in " + (System.currentTimeMillis() - ts) + " ms ")
    }

    // Moves the item out of its parent group and re-adds it wrapped in its own expandable group.
    private fun detachComment(item: CommentItem): ListGroup {
        // Throws for a top-level row, which has no parent group.
        val parent = checkNotNull(item.parentGroup)
        val position = parent.getPosition(item)
        parent.remove(item)
        return insertComment(item, parent, position)
    }

    /**
     * Positions beyond the child count append; otherwise the group goes in at position - 1. For
     * example, with 2 children left, position 2 inserts at index 1, while position 3 appends.
     */
    private fun insertComment(item: CommentItem, parent: ListGroup, position: Int): ListGroup {
        val group = ListGroup(item)
        item.attachChildGroup(group)
        if (position > parent.getChildCount()) {
            parent.add(group)
        } else {
            parent.add(position - 1, group)
        }
        group.setExpanded(true)
        return group
    }

    /**
     * The row's old container is removed whole and replaced by a fresh group at the same group
     * position.
     */
    private fun relocateComment(item: CommentItem) {
        val parent = checkNotNull(item.parentGroup)
        val container = checkNotNull(item.childGroup)
        val n = parent.getGroupPosition(container)
        parent.remove(container)
        insertComment(item, parent, n)
    }

    // Removes the comment at the given adapter position from the list and returns it for a possible undo.
    private fun takeCommentAt(pos: Int): CommentItem {
        val item = commentsAdapter.getItem(pos) as CommentItem
        val parent = item.parentGroup
        if (parent == null) {
            val group = commentsAdapter.getGroupAtAdapterPosition(pos)
            commentsAdapter.remove(group)
            return item
        }
        if (!item.comment.replies.isEmpty()) {
            val childGroup = item.childGroup
            if (childGroup != null) {
                parent.remove(childGroup)
                return item
            }
        }
        parent.remove(item)
        return item
    }

    // Adds a comment that arrived for the given position, either as a top-level group or as a reply.
    private fun addCommentAt(pos: Int, entry: LogEntry) {
        if (entry.parentId == null) {
            val ci = CommentItem(null, entry, 1, adapterListener)
            val group = ListGroup(ci)
            ci.attachChildGroup(group)
            if (pos >= commentsAdapter.getGroupCount()) {
                commentsAdapter.add(group)
            } else {
                commentsAdapter.add(pos, group)
            }
            group.setExpanded(true)
            return
        }
        val above = commentsAdapter.getItem(pos - 1) as CommentItem
        val newGroup: ItemGroup
        // Only a reply that has replies of its own is wrapped in a ListGroup; a leaf stays a bare
        // row.
        if (entry.replies.isEmpty()) {
            newGroup = CommentItem(above.comment, entry, above.depth + 1, adapterListener, above.parentGroup)
        } else {
            val ci = CommentItem(above.comment, entry, above.depth + 1, adapterListener, above.parentGroup)
            val group = ListGroup(ci)
            ci.attachChildGroup(group)
            newGroup = group
        }
        // The insert index is the entry's place in the parent's reply list; if the entry is not in
        // that list or the parent has no child group, nothing is added.
        val index = above.comment.replies.indexOf(entry)
        if (index != -1) {
            val childGroup = above.childGroup
            if (childGroup != null) {
                if (index >= childGroup.getItemCount()) {
                    childGroup.add(newGroup)
                } else {
                    childGroup.add(index, newGroup)
                }
                if (newGroup is ListGroup) {
                    newGroup.setExpanded(true)
                }
            }
        }
    }

    private fun addPostedComment(pos: Int, entry: LogEntry) {
        // pos = -1 adds a bare top-level row at index 0, without a wrapping group.
        if (pos == -1) {
            commentsAdapter.add(0, CommentItem(null, entry, 1, adapterListener, null))
            return
        }
        val item = commentsAdapter.getItem(pos) as CommentItem
        // When the replied-to row has at most one reply and no group yet, the row is turned into
        // an expanded group using the same position arithmetic as insertComment; the new entry
        // itself is not added as a row on this path, and a top-level row with no group is left as
        // it is.
        if (entry.replies.size <= 1 && item.childGroup == null) {
            val parent = item.parentGroup
            if (parent != null) {
                val position = parent.getPosition(item)
                parent.remove(item)
                val group = ListGroup(item)
                item.attachChildGroup(group)
                if (position > parent.getChildCount()) {
                    parent.add(group)
                } else {
                    parent.add(position - 1, group)
                }
                group.setExpanded(true)
                return
            }
        } else {
            // Otherwise the new reply is appended, one level deeper, to the row's existing
            // ListGroup; a child group of any other type gets nothing.
            val childGroup = item.childGroup
            if (childGroup is ListGroup) {
                childGroup.add(CommentItem(item.comment, entry, item.depth + 1, adapterListener, childGroup))
            }
        }
    }

    // Puts a removed comment back after the user pressed undo.
    private fun restoreComment(pos: Int, ci: CommentItem) {
        // A row that had a child group is rewrapped in a new ListGroup, so the old container is
        // not reused.
        var childContainer: ItemGroup = ci
        val p = ci.parentGroup
        if (p != null) {
            if (ci.childGroup != null) {
                val group = ListGroup(ci)
                ci.attachChildGroup(group)
                childContainer = group
            }
            // Inside a parent, pos at or past the item count appends instead of inserting.
            if (pos >= p.getItemCount()) {
                p.add(childContainer)
            } else {
                p.add(pos, childContainer)
            }
            if (childContainer is ListGroup) {
                childContainer.setExpanded(true)
                return
            }
        } else if (pos != -1) {
            val entry = ci.comment
            val group = ListGroup(ci)
            ci.attachChildGroup(group)
            val comments = viewModel.comments.value as List<*>?
            if (comments != null) {
                val index = comments.indexOf(entry)
                if (index != -1) {
                    if (index >= commentsAdapter.getGroupCount()) {
                        commentsAdapter.add(group)
                        group.setExpanded(true)
                        return
                    }
                    commentsAdapter.add(index, group)
                    group.setExpanded(true)
                    return
                }
            }
        }
    }

    private fun showConfirmDialog(pos: Int, body: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(body)
        // OK confirms the delete for this position; Cancel calls an empty handler.
        // setCancelable(false) blocks back-press and outside taps, so one of the two buttons must
        // be chosen.
        builder.setPositiveButton("OK") { _, _ -> viewModel.confirmDelete(pos) }
        builder.setNegativeButton(Localizer.translate("Cancel")) { _, _ -> onDeleteCancelled() }
        builder.setCancelable(false)
        val alert = builder.create()
        alert.show()
    }

    private fun onDeleteCancelled() {
    }

    private fun showErrorDialog(pos: Int, body: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(body)
        // Same pattern as the delete dialog, but OK asks the view model to retry.
        builder.setPositiveButton("OK") { _, _ -> viewModel.confirmRetry(pos) }
        builder.setNegativeButton(Localizer.translate("Cancel")) { _, _ -> onRetryCancelled() }
        builder.setCancelable(false)
        val alert = builder.create()
        alert.show()
    }

    private fun onRetryCancelled() {
    }

    private fun showCommentMenu(view: View, pos: Int, entry: LogEntry) {
        // The popup callback is set before insertNewComment is called, so it is already in place
        // whenever the view model delivers menu entries.
        viewModel.setOnPopupAction { menu -> onMenuRequested(view, pos, entry, menu) }
        viewModel.insertNewComment(pos, entry)
    }

    private fun onMenuRequested(view: View, pos: Int, entry: LogEntry, menu: List<MenuEntry>) {
        val popup: PopupMenu
        if (resources.getBoolean(BoolResources.useThemedPopupMenu)) {
            val wrapped = ContextThemeWrapper(activity, StyleResources.popupMenuTheme)
            popup = PopupMenu(wrapped, view)
        } else {
            popup = PopupMenu(requireActivity(), view)
        }

        popup.inflate(PopUpResources.commentMenu)
        val pm = popup.menu
        // The inflated items are cleared and replaced by the view model's entries; each entry's id
        // becomes the menu item id that onMenuItemSelected and getMenuIcon switch on.
        pm.clear()
        for (le in menu) {
            pm.add(0, le.id, 0, le.title).setIcon(getMenuIcon(le))
        }

        popup.setOnMenuItemClickListener { item -> onMenuItemSelected(pos, item) }
        // These callbacks capture this view and entry, so each menu opening replaces the ones set
        // by the previous opening.
        viewModel.setOnShowCommentActionsPopup { p, body -> showConfirmDialog(p, body) }
        viewModel.setOnReport { p, body -> showErrorDialog(p, body) }
        viewModel.setOnScrollTo { p -> showMessage(view, entry, p) }
        // The menu is shown through MenuPopupHelper with setForceShowIcon(true), which displays
        // the icons set above.
        val helper = MenuPopupHelper(requireActivity(), popup.menu as MenuBuilder, view)
        helper.setForceShowIcon(true)
        helper.show()
    }

    private fun onMenuItemSelected(pos: Int, item: MenuItem): Boolean {
        // Ids 0 to 4 match the icons in getMenuIcon; any other id does nothing but is still
        // reported as handled by returning true.
        when (item.itemId) {
            0 -> viewModel.replyTo(pos)
            1 -> viewModel.blockUser(pos)
            2 -> viewModel.reportBadComment(pos)
            3 -> viewModel.shadowBanUser(pos)
            4 -> viewModel.reportComment(pos)
        }
        return true
    }

    /**
     * Reached through the view model's scroll-to callback. The row leaves the list at once, but
     * the view model is told only when the snackbar closes without undo.
     */
    private fun showMessage(view: View, entry: LogEntry, pos: Int) {
        val shown = commentsAdapter.getItem(pos) as CommentItem
        val group = shown.parentGroup
        val shownChildGroup = shown.childGroup
        // The place within the parent group is read before removal; top-level rows keep pos.
        val index = if (group == null) pos else if (shownChildGroup != null && !shown.comment.replies.isEmpty()) group.getGroupPosition(shownChildGroup) - 1 else group.getPosition(shown) - 1
        val ci = takeCommentAt(pos)
        // cancelled is a single flag shared by all snackbars; each snackbar keeps its own undone
        // flag, which decides whether the delete is committed.
        cancelled = false
        var undone = false
        // A duration of -1 is Snackbar.LENGTH_SHORT.
        val snackbar = Snackbar.make(view, Localizer.translate("Comment deleted"), -1)
        snackbar.setAction(Localizer.translate("Undo")) {
            undone = true
            onUndoDelete(index, ci)
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            // Tapping Undo also dismisses the snackbar, but undone is already true by then, so
            // only dismissals by timeout, swipe or replacement commit the delete.
            override fun onDismissed(sb: Snackbar?, event: Int) {
                logDebug("CommentsFragment", "snackbar: dismissed, pos=" + pos + ", cancelled=" + cancelled)
                if (!undone) {
                    viewModel.takeCommentAt(entry)
                }
            }
        })
        snackbar.show()
    }

    private fun onUndoDelete(pos: Int, ci: CommentItem) {
        logDebug("CommentsFragment", "snackbar: undo")
        cancelled = true
        restoreComment(pos, ci)
    }

    private fun onDataChanged(isLoggedIn: Boolean?) {
        // post defers the full refresh to the list view's message queue so it runs after the
        // current dispatch; the login value is not used.
        parentListView.post { notifyAdapterChanged() }
    }

    /**
     * Icons follow the same id mapping as onMenuItemSelected; unknown ids get no icon.
     */
    private fun getMenuIcon(entry: MenuEntry): Drawable? {
        val icon: Drawable?
        when (entry.id) {
            0 -> icon = ContextCompat.getDrawable(requireActivity(), DrawableResources.replyIcon)
            1 -> icon = ContextCompat.getDrawable(requireActivity(), app.thumbnail.DrawableResources.blockIcon)
            2 -> icon = ContextCompat.getDrawable(requireActivity(), DrawableResources.reportBadIcon)
            3 -> icon = ContextCompat.getDrawable(requireActivity(), DrawableResources.shadowBanIcon)
            4 -> icon = ContextCompat.getDrawable(requireActivity(), DrawableResources.reportIcon)
            else -> icon = null
        }

        return icon
    }

    private fun sendEmail(subject: String, body: CharSequence) {
        // The mailto: data restricts the chooser to apps that handle that scheme; subject and body
        // come from the view model's send-email callback.
        val e = Intent(Intent.ACTION_SENDTO)
        e.setType("message/rfc822")
        e.setData(Uri.parse("mailto:"))
        e.putExtra("android.intent.extra.EMAIL", arrayOf("abuse@company.example"))
        e.putExtra("android.intent.extra.SUBJECT", subject)
        e.putExtra("android.intent.extra.TEXT", body)

        try {
            startActivity(Intent.createChooser(e, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * hex is stored only when it is non-null, so the key is absent from the arguments
         * otherwise.
         */
        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            args.putString("shortId", shortLandscapeId)
            if (hex != null) {
                args.putString("hex", hex)
            }

            fragment.setArguments(args)
            return fragment
        }
    }
}
