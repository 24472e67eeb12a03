/*
 * Loads a list of commenters in one of two modes, blocked or banned, chosen by the Bundle given to
 * initialize, and lets the user act on single entries. loadCommenters fetches the list on the main
 * dispatcher and publishes loading, error or success through stateEvent. blockCommenter changes
 * one row and reports it through listener. Both need CommentsRepository.commenterToken to be
 * non-empty. Requests go either through CommenterApi on the IO dispatcher or through a
 * callback-based JsonRequest that a one-slot channel waits on.
 */
package app.melrarel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiEndpoints
import api.CommenterApi
import app.commenter.BannedCommentersResponse
import app.commenter.BaseResponse
import app.commenter.MelraRelResponse
import app.commenter.CommenterHexRequest
import app.commenter.DomainRequest
import app.comment2.CommentsRepository
import app.comment.DebugConfig
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import i18n.Localizer
import app.logging.CommentsLogger
import rs.core.event.BooleanProperty
import rs.core.json.JsonRequest
import rs.core.task.TaskResult
import state.CommenterListState
import state.CommenterLoadState

class MelraRelViewModel: ViewModel() {
    val titleEvent = rs.core.event.BooleanProperty("Weather App")
    val stateEvent = rs.core.event.BooleanProperty<CommenterLoadState<List<CommenterItem>>>(CommenterLoadState.initial())
    /**
     * Receives per-row changes from blockCommenter; each index refers to a position in commenters
     * at the moment of the call.
     */
    var listener: ((CommenterListState<CommenterItem>) -> Unit)? = null
    /**
     * Filled by loadCommenters and shrunk by blockCommenter; it is cleared only after a successful
     * response, so a failed reload keeps the previous rows.
     */
    private val commenters = ArrayList<CommenterItem>()
    /**
     * Set only by initialize; reading mode before that throws because the property is not yet
     * initialized.
     */
    private lateinit var args: Bundle
    /**
     * Falls back to blockedMode when the key is missing, for example after initialize received
     * null.
     */
    val mode: String get() = args.getString(modeKey, blockedMode)

    private val placeholders = listOf(
        CommenterItem().also { it.name = "name 1" },
        CommenterItem().also { it.name = "name 2" },
        CommenterItem().also { it.name = "name 3" },
    )

    fun reload() {
        loadCommenters()
    }

    /**
     * Updates the row optimistically: it is marked blocked and reported at once, then reverted if
     * the token is missing, the request fails or an exception reaches the handler. index must be
     * valid for commenters, or commenters[index] throws before anything is launched.
     */
    fun blockCommenter(index: Int) {
        val item = commenters[index]
        item.blocked = true
        listener?.invoke(CommenterListState.updated(index, item))
        // The handler reuses the original index, unlike the branches below, which look the item up
        // again.
        viewModelScope.launch(Dispatchers.Main + CoroutineExceptionHandler {_context, throwable ->
            throwable.printStackTrace()
            item.blocked = false
            listener?.invoke(CommenterListState.updated(index, item))
        }) {
            val commenterToken = CommentsRepository.commenterToken
            if (commenterToken == null || commenterToken.isEmpty()) {
                CommentsLogger.logInfo("MelraRelViewModel", "loadCommenters: no commenter token")
                item.blocked = false
                listener?.invoke(CommenterListState.updated(index, item))
                return@launch
            }

            val baseResponse = sendCommenterBlockRequest(commenterToken, item)

            if (baseResponse == null || !baseResponse.isSuccess) {
                item.blocked = false
                // indexOf compares by reference because CommenterItem does not override equals; an
                // item removed in the meantime gives -1 and no callback.
                val currentIndex = commenters.indexOf(item)
                if (currentIndex >= 0) listener?.invoke(CommenterListState.updated(currentIndex, item))
            } else {
                // Removal looks up the item's current position, since the list may have changed
                // while the request was in flight.
                val currentIndex = commenters.indexOf(item)
                if (currentIndex >= 0) {
                    commenters.removeAt(currentIndex)
                    listener?.invoke(CommenterListState.removed(currentIndex, item))
                }
            }
        }
    }

    override fun onCleared() {
        stateEvent.dispose()
    }

    /**
     * trySend on a capacity-one channel does not suspend, and it succeeds even if the finish
     * callback fires before receive is reached; the TaskResult is not inspected.
     */
    private fun signalCompletion(channel: Channel<Unit>, result: TaskResult) {
        channel.trySend(Unit)
    }

    /**
     * Must run before reload or blockCommenter. A null Bundle becomes an empty one, so mode
     * resolves to blockedMode and the title gets the blocked-accounts text.
     */
    fun initialize(arguments: Bundle?) {
        this.args = arguments ?: Bundle()
        titleEvent.setValue(if (mode == blockedMode) Localizer.translate("Blocked accounts") else Localizer.translate("Shadow-banned accounts"))
        loadCommenters()
    }

    private suspend fun loadMelraRelInternal(commenterToken: String): BaseResponse? {
        // Only with debugging enabled and mode equal to bannedMode does the list come from the
        // banned-commenters endpoint, parsed as BannedCommentersResponse; every other case uses
        // CommenterApi.fetchBanned on the IO dispatcher.
        if (DebugConfig.debugEnabled && mode == bannedMode) {
            // A one-slot buffered channel bridges the callback-based request into this coroutine.
            // signalCompletion sends on finish, and receive() resumes the caller.
            val channel = Channel<Unit>(1)
            val domainRequest = DomainRequest(commenterToken)
            val request = rs.core.json.JsonRequest(ApiEndpoints.bannedCommentersUrl(), domainRequest.toJson())
            request.onFinishSignal.add { signalCompletion(channel, it) }
            request.start()
            // Suspends until the request reports that it has finished
            channel.receive()

            // A failed request and a body that is not a JSON object both yield null, which
            // loadCommenters turns into the error state.
            if (!request.isSuccess()) {
                return null
            }

            val json = request.getJson()
            if (json !is JsonObject) {
                return null
            }

            return BannedCommentersResponse.parse(json)
        }

        return withContext(Dispatchers.IO) {
            val api = CommenterApi()
            api.fetchBanned(commenterToken)
        }
    }

    companion object {
        @JvmField val modeKey = "mode"
        @JvmField val blockedMode = "blocked"
        @JvmField val bannedMode = "banned"
    }

    private fun loadCommenters() {
        viewModelScope.launch(Dispatchers.Main + CoroutineExceptionHandler {_context, throwable ->
            throwable.printStackTrace()
            stateEvent.setValue(CommenterLoadState.error(Localizer.translate("Error")))
        }) {
            // Any exception after this point goes to the handler above, which replaces the loading
            // state with the translated error.
            stateEvent.setValue(CommenterLoadState.loading())

            val commenterToken = CommentsRepository.commenterToken
            if (commenterToken.isNullOrEmpty()) {
                CommentsLogger.logInfo("MelraRelViewModel", "loadCommenters: no commenter token")
                stateEvent.setValue(CommenterLoadState.error(Localizer.translate("Error")))
                return@launch
            }

            val baseResponse = loadMelraRelInternal(commenterToken)

            if (baseResponse == null || !baseResponse.isSuccess) {
                CommentsLogger.logInfo("MelraRelViewModel", "loadCommenters: error" )
                stateEvent.setValue(CommenterLoadState.error(Localizer.translate("Error")))
                return@launch
            }

            commenters.clear()
            // Picks the list by the concrete response type; a successful response of any other
            // type leaves zero rows.
            val response = when (baseResponse) {
                is MelraRelResponse -> baseResponse.melraRel
                is BannedCommentersResponse -> baseResponse.bannedCommenters
                else -> emptyList()
            }
            for (commenter in response) {
                val commenterItem = CommenterItem()
                commenterItem.name = commenter.name
                // commenterHex is stored as login, which sendCommenterBlockRequest later sends to
                // identify the commenter.
                commenterItem.login = commenter.commenterHex
                commenters.add(commenterItem)
            }

            stateEvent.setValue(CommenterLoadState.success(commenters))
        }
    }

    private suspend fun sendCommenterBlockRequest(token: String, item: CommenterItem): BaseResponse? {
        // Outside bannedMode the commenter is blocked through CommenterApi. In bannedMode an unban
        // request carrying the login is sent instead, and its reply is parsed as MelraRelResponse.
        if (mode != bannedMode) {
            val api = CommenterApi()
            return withContext(Dispatchers.IO) {
                api.block(token, item.login)
            }
        }

        val channel = Channel<Unit>(1)
        val domainRequest: DomainRequest = CommenterHexRequest(token, item.login)
        val request = JsonRequest(ApiEndpoints.unbanUrl(), domainRequest.toJson())
        request.onFinishSignal.add { signalCompletion(channel, it) }
        request.start()
        channel.receive()

        if (!request.isSuccess()) {
            return null
        }

        val json = request.getJson()
        if (json !is JsonObject) {
            return null
        }

        return MelraRelResponse.parse(json)
    }
}
