/*
 * Runs a comment composer panel on behalf of a parent fragment. bindView must run first, because
 * it sets the lateinit binding, wires listeners on the input, overlay and send button, and
 * subscribes to reply status from the CommentsViewModel scoped to the parent. showComposer stores
 * the LogEntry target and opens the panel with the keyboard. Send queues the trimmed text against
 * that target, and status updates switch between progress and input, then close the panel on
 * SUCCESS.
 */
package app.comment

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.android.ext.isVisible
import app.android.ext.setVisibleOrGone
import app.comments.CommentsViewModel
import app.comments.LogEntry
import callback.Callback1
import loading.LoadState
import i18n.Localizer
import yo.ui.view.EditTextWithBackListener

class CommentFragment : Fragment() {
    private lateinit var binding: CommentBinding
    private var viewModel: CommentsViewModel? = null
    private var commentTarget: LogEntry? = null
    private var visibilityListener: Callback1<Boolean>? = null
    private var visible = false;

    /**
     * Returns true while a reply is in progress, so touches on the overlay cannot close the panel
     * mid-send. Otherwise it closes an open panel and returns true, or returns false when nothing
     * is open.
     */
    private fun handleBackPress(): Boolean {
        if (binding.progressBar.isVisible()) {
            return true
        }

        if (binding.panel.visibility == View.VISIBLE) {
            hideComposer();
            return true
        }

        return false
    }

    fun hideComposer() {
        binding.input.clearFocus();
        val imm = binding.input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.hideSoftInputFromWindow(binding.input.windowToken, 0);
        binding.panel.visibility = View.GONE;
        binding.overlay.setBackgroundColor(Color.parseColor("#00000000"));
        visible = false;
        // The listener gets the reverse of the panel state: true here on hide, and false when
        // showComposer opens the panel.
        visibilityListener?.invoke(true)
    }

    fun bindView(view: ViewGroup) {
        val activity = requireActivity()
        val parentFragment = requireParentFragment()
        viewModel =
            ViewModelProvider(parentFragment).get(CommentsViewModel::class.java)
        // The callback captures the activity so the error Toast has a context, and onDestroyView
        // clears it.
        viewModel?.setOnReplyStatus { onStatusChanged(activity, it) }

        val binding = CommentBinding(view)
        this@CommentFragment.binding = binding

        // When the input gains focus or a reply is in progress, the overlay dims and touches on it
        // go to handleBackPress.
        binding.input.setOnFocusChangeListener { _, hasFocus ->
            var color = Color.parseColor("#00000000")

            if (hasFocus || binding.progressBar.isVisible()) {
                color = Color.parseColor("#66000000")
                binding.overlay.setOnTouchListener { _, _ -> handleBackPress() }
            }

            binding.overlay.setBackgroundColor(color)
        }

        binding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return;
                // Only text with non-whitespace content enables send, so "  " disables the button
                // and " a" enables it.
                binding.sendButton.isEnabled = s.trim().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        binding.input.setOnEditTextImeBackListener(object : EditTextWithBackListener.EditTextImeBackListener {
            override fun onImeBack(
                listener: EditTextWithBackListener,
                text: String
            ): Boolean {
                hideComposer()
                return false
            }
        })

        binding.sendButton.setOnClickListener {
            val text = binding.input.text?.trim().toString()
            // checkNotNull throws IllegalStateException when the composer was opened with a null
            // target or never opened.
            viewModel?.queueReply(text, checkNotNull(commentTarget))
        }

        // This first check tests only for non-empty text, with no trim, unlike the watcher above.
        binding.sendButton.isEnabled =
            binding.input.text != null && binding.input.text!!.isNotEmpty()
    }

    val isComposerVisible: Boolean
        get() = binding.panel.isVisible()

    fun setVisibilityListener(listener: Callback1<Boolean>?) {
        visibilityListener = listener
    }

    fun showComposer(text: LogEntry?, title: String?) {
        val context = requireContext()

        commentTarget = text

        // This local shadows the field, so the field is set through this.visible below. The reply
        // header and text appear only for a non-null, non-empty title.
        val visible = !title.isNullOrEmpty()

        binding.replyText.setVisibleOrGone(visible)
        binding.replyHeader.setVisibleOrGone(visible)

        if (visible) {
            binding.replyText.text = title
        }

        binding.panel.visibility = View.VISIBLE
        // The input is cleared on every open, so no earlier draft carries over.
        binding.input.setText("")
        binding.input.requestFocus()
        binding.input.hint = Localizer.localize("Add a comment")

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.showSoftInput(binding.input, InputMethodManager.SHOW_IMPLICIT)
        this.visible = true
        visibilityListener?.invoke(false)
    }


    private fun onStatusChanged(activity: FragmentActivity, status: LoadState) {
        // e is true only for PROGRESS. While it holds, the spinner replaces the send button and
        // the input is disabled.
        val e = status == LoadState.PROGRESS

        binding.progressBar.setVisibleOrGone(e)
        binding.sendButton.setVisibleOrGone(!e)
        binding.input.isEnabled = !e

        if (status == LoadState.SUCCESS) {
            hideComposer()
        }

        if (status == LoadState.ERROR) {
            Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
            return
        }
    }

    override fun onDestroyView() {
        viewModel?.setOnReplyStatus(null)
        visibilityListener = null
        super.onDestroyView()
    }

    companion object
}
