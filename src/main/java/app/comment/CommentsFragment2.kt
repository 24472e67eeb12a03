/*
 * Runs a comment input bar: an editor and a send button wired to CommentsViewModel from the parent
 * fragment and SignInViewModel shared at activity scope. onCreate must run before setupView, which
 * installs the sign-in and comment callbacks and looks up the views that later methods rely on.
 * Typed text goes through submitComment to queueComment, and status returns through
 * applyRequestStatus and the inputEnabled observer. onDestroyView swaps those callbacks for no-ops
 * and detaches the observer.
 */
package app.comment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import app.provider.MapFactories
import app.thumbnail.ViewIdResources
import app.ui.intent.StringRes
import app.ui.EditTextBinding
import loading.LoadState
import app.model.ToastMessage
import i18n.Localizer

class CommentsFragment2 : Fragment() {

  companion object

  private lateinit var viewModel: CommentsViewModel
  private lateinit var signInViewModel: SignInViewModel
  private lateinit var rootView: View
  private lateinit var send: View
  private lateinit var editor: EditText
  private var avatarView: ImageView? = null
  private var editorEnabled = true
  /**
   * Held as one lambda instance so onDestroyView removes exactly the reference setupView added.
   */
  private val enabledObserver: (Boolean?) -> Unit = { onEnabledChanged(it) }

  private fun hideKeyboard() {
    // Needs the editor's window token, so setupView must already have assigned the editor.
    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(editor.windowToken, 0)
  }

  /**
   * After an error the editor is unlocked with its text kept, so the comment can be sent again;
   * any other non-progress state leaves an empty, unfocused editor.
   */
  private fun applyRequestStatus(it: LoadState) {
    when (it) {
      LoadState.PROGRESS -> editor.isEnabled = false
      LoadState.ERROR -> editor.isEnabled = true
      else -> {
        editor.isEnabled = true
        editor.text.clear()
        editor.clearFocus()
      }
    }
  }

  private fun handleSendClick(v: View) = onSendRequested()

  private fun showToast(ctx: FragmentActivity, text: String, duration: Int) {
    Toast.makeText(ctx, text, duration).show()
  }

  /**
   * A non-null value from onTokenReceived is forwarded to viewModel.onSignInSuccess; null is
   * dropped.
   */
  private fun onDraftChanged(draft: String?) {
    if (draft != null) viewModel.onSignInSuccess(draft)
  }

  /**
   * Wired as signInViewModel.onDone, so a finished sign-in flow ends in viewModel.signOut.
   */
  private fun onSignInRequested() {
    viewModel.signOut()
  }

  private fun launchIntent(intent: Intent, code: Int) {
    startActivityForResult(intent, code)
  }

  private fun onLaunchSignIn() {
    signInViewModel.onSignIn()
  }

  private fun onSignInDismissed() {
    signInViewModel.onSignOut()
  }

  private fun showMessage(ctx: FragmentActivity, it: ToastMessage) {
    // StringRes.booleanToInt turns the message's boolean duration into the int Toast expects.
    Toast.makeText(ctx, it.text, StringRes.booleanToInt(it.duration)).show()
  }

  private fun onEnabledChanged(enabled: Boolean?) {
    if (enabled != null) setInputEnabled(enabled)
  }

  // A hidden editor is revealed first; otherwise the typed comment is sent.
  private fun onSendRequested() {
    if (editor.visibility != View.GONE) {
      submitComment()
      return
    }

    // Send stays disabled from the binding's start to its finish, after which the editor gets
    // focus, the keyboard and the send IME action.
    with(EditTextBinding(editor)) {
      onStart.addListener {
        send.isEnabled = false
      }
      onFinish.addListener {
        send.isEnabled = true
        setupEditorActions()
      }
      start()
    }
  }

  private fun submitComment() {
    // Trimming means "  hi " queues "hi", while whitespace-only text queues nothing and leaves the
    // keyboard up.
    val text = editor.text.trim().toString()
    if (text.isNotEmpty()) {
      hideKeyboard()
      viewModel.queueComment(text)
    }
  }

  private fun setupEditorActions() {
    editor.requestFocus()
    showKeyboard()
    editor.setOnEditorActionListener(this::onEditorAction)
  }

  private fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    when (actionId) {
      EditorInfo.IME_ACTION_SEND -> submitComment()
    }
    // Returning false leaves the action unconsumed, so the IME's default handling still runs after
    // a send.
    return false
  }

  private fun showKeyboard() {
    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(editor, 0)
  }

  fun setupView(v: View) {
    rootView = v
    avatarView = rootView.findViewById(ViewIdResources.avatar)

    // Without an attached activity only rootView and avatarView are set; no callbacks, send or
    // editor.
    val ctx = activity ?: return
    signInViewModel.signInClient = MapFactories.getActivityAdFactory().createAd(ctx)
    signInViewModel.onError = { message, duration -> showToast(ctx, message, duration) }
    // Input is disabled while sign-in is loading and re-enabled when loading ends.
    signInViewModel.onLoadingChanged = { setInputEnabled(!it) }
    signInViewModel.onTokenReceived = ::onDraftChanged
    signInViewModel.onDone = ::onSignInRequested
    signInViewModel.onLaunchIntent = ::launchIntent
    viewModel.setOnSignInRequired(::onLaunchSignIn)
    viewModel.setOnCancelSignIn(::onSignInDismissed)
    viewModel.setOnMessage { showMessage(ctx, it) }
    viewModel.setOnCommentStatus(::applyRequestStatus)
    viewModel.inputEnabled.addObserver(enabledObserver)

    send = rootView.findViewById(ViewIdResources.send)
    send.setOnClickListener(::handleSendClick)
    // Send starts off and is enabled only by the text watcher or setInputEnabled once trimmed text
    // is non-empty.
    send.isEnabled = false

    editor = rootView.findViewById(ViewIdResources.editor)
    editor.hint = Localizer.translate("Add a comment")

    editor.addTextChangedListener(object: TextWatcher {
      override fun afterTextChanged(s: Editable?) { }
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        s ?: return
        send.isEnabled = s.trim().isNotEmpty()
      }
    })
  }

  fun setInputEnabled(enabled: Boolean) {
    // Send needs both enabled input and non-blank text: enabled with "  " still leaves send off,
    // and disabling turns both off whatever the text.
    val hasText = enabled && editor.text.trim().isNotEmpty()
    send.isEnabled = hasText
    editor.isEnabled = enabled
    editorEnabled = enabled
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The sign-in view model sees the result first; a true return means it handled the request and
    // the default handling is skipped.
    if (signInViewModel.onActivityResult(requestCode, resultCode, data)) return
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    val activity = requireActivity()
    val parent = requireParentFragment()
    viewModel = ViewModelProviders.of(parent).get(CommentsViewModel::class.java)
    // Sign-in state lives at activity scope, while comment state lives with the parent fragment.
    signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
  }

  override fun onDestroyView() {
    // Cancels a pending sign-in, clears the sign-in callbacks and detaches the observer so none
    // calls back into a destroyed view.
    signInViewModel.cancelRequest()
    signInViewModel.onError = { _, _ -> }
    signInViewModel.onLoadingChanged = { }
    signInViewModel.onTokenReceived = { }
    signInViewModel.onDone = { }
    signInViewModel.onLaunchIntent = { _, _ -> }
    viewModel.inputEnabled.removeObserver(enabledObserver)
    super.onDestroyView()
  }
}
