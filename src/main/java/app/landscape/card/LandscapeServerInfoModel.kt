/*
 * Loads the server details of one landscape and sends like or dislike votes for it, reporting
 * progress through two optional LoadingState callbacks. applyArgs must run first: it parses the
 * item, makes sure a LandscapeInfo for its id sits in the shared LandscapeInfoCollection, and
 * starts the info request. While a request runs it is held in a field. Its finish handler in the
 * companion writes the server data into that shared LandscapeInfo, applies it, clears the field
 * and reports idle. onDispose drops both callbacks and cancels pending requests after removing
 * their handlers.
 */
package app.landscape.card

import app.settings.LandscapeViewItem
import app.util.AdsState
import app.state.LoadingState
import rs.core.json.JsonRequest
import rs.core.json.RadarRequestApi
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ui.Actor
import app.server.ServerUrlConfig
import app.data.Bundle2
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo

class LandscapeServerInfoModel : Actor() {

    /**
     * Each callback gets loading when work starts and idle when it ends; onDispose sets both to
     * null.
     */
    private var onInfoStateChanged: ((LoadingState) -> Unit)? = null
    private var onLikeStateChanged: ((LoadingState) -> Unit)? = null

    /**
     * Only applyArgs assigns this, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var landscapeItem: LandscapeViewItem
        private set
    private var serverInfo: ServerLandscapeInfo? = null

    /**
     * Non-null exactly while a vote is in flight; sendLike requires it to be null.
     */
    private var likeRequest: Task2? = null
    private var infoRequest: Task2? = null

    fun applyArgs(args: Bundle2) {
        // A missing "item" argument throws IllegalArgumentException.
        val item = requireNotNull(args.getString("item"))
        landscapeItem = LandscapeViewItem.fromJsonString(item)
        // Reuses the cached info or registers a new one, so later lookups by this id get the same
        // object the response handlers update.
        val li = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId) ?: run {
            val li = LandscapeInfo(landscapeItem.landscapeId)
            LandscapeInfoCollection.put(li)
            li
        }
        landscapeItem.landscapeInfo = li
        loadServerInfo()
    }

    /**
     * Only the categories "native" and "author" cannot be liked; any other value can.
     */
    val isLikable: Boolean
        get() = "native" != landscapeItem.category && "author" != landscapeItem.category

    private fun loadServerInfo() {
        p("LandscapeOrganizer::ServerInfoViewModel", "loadServerInfo: ${landscapeItem}")
        // With a request already running, the model only reports loading again and starts no
        // second request.
        if (infoRequest != null) {
            onInfoStateChanged?.invoke(LoadingState.loading())
            return
        }

        if (serverInfo != null) {
            onInfoStateChanged?.invoke(LoadingState.idle())
            return
        }

        onInfoStateChanged?.invoke(LoadingState.loading())
        // For example, shortId "abc" gives landscapeInfoUrl?lid=abc.
        val url = landscapeInfoUrl + "?" + "lid=" + landscapeItem.shortId
        val request = JsonRequest(url)
        // The lambda captures both the request and this model, so the companion handler can read
        // the response and update the model.
        request.onFinishSignal.add { e -> handleServerInfo(request, this, e) }
        infoRequest = request
        request.start()
    }

    fun setLikeListener(callback: ((LoadingState) -> Unit)?) {
        onLikeStateChanged = callback
    }

    fun setInfoListener(callback: ((LoadingState) -> Unit)?) {
        onInfoStateChanged = callback
    }

    fun sendLike(isLike: Boolean) {
        // A second vote while one is pending throws IllegalStateException, so callers wait for
        // idle.
        check(likeRequest == null)
        onLikeStateChanged?.invoke(LoadingState.loading())
        // For example, a like becomes .../api/like?cid=<clientId>&lid=<shortId>.
        val url = (if (isLike) likeUrl else dislikeUrl) +
                "?" + "cid=${ServerUrlConfig.clientId}&" +
                "lid=${landscapeItem.shortId}"
        val request = RadarRequestApi(url)
        request.onFinishSignal.add { e -> handleLikeResponse(request, this, isLike, e) }
        likeRequest = request
        request.start()
    }

    fun release() {
        onDispose()
    }

    override fun onDispose() {
        onInfoStateChanged = null
        onLikeStateChanged = null

        likeRequest?.let {
            // Handlers are removed before cancel, so cancelling cannot lead into the finish
            // handlers of a disposed model.
            it.onFinishSignal.removeAll()
            it.cancel()
            likeRequest = null
        }

        infoRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            infoRequest = null
        }
    }

    companion object {

        /**
         * These URLs are built once, when the companion is initialised.
         */
        private val baseUrl = LandscapeServer.getServerUrl() + "/api/"
        private val landscapeInfoUrl = baseUrl + "landscape_info"
        private val likeUrl = baseUrl + "like"
        private val dislikeUrl = baseUrl + "dislike"

        private fun handleServerInfo(
            request: JsonRequest,
            model: LandscapeServerInfoModel,
            event: TaskEvent,
        ) {
            val json = request.jsonObject
            // A null body stores nothing, but the field is still cleared and idle is reported, so
            // a later load can start.
            if (json != null) {
                val serverInfo = ServerLandscapeInfo.fromServerJson(json)
                val li = checkNotNull(model.landscapeItem.landscapeInfo)
                // The fresh info replaces the old one, so the previous isPremium flag is carried
                // over onto it.
                li.serverInfo?.let {
                    serverInfo.isPremium = it.isPremium
                }
                li.serverInfo = serverInfo
                // Invalidating and then applying publishes the change to everyone watching the
                // shared info.
                li.invalidateAll()
                li.apply()
            }
            model.infoRequest = null
            model.onInfoStateChanged?.invoke(LoadingState.idle())
        }

        private fun handleLikeResponse(
            request: RadarRequestApi,
            model: LandscapeServerInfoModel,
            isLike: Boolean,
            event: TaskEvent
        ) {
            val element = request.jsonElement
            // Only a JSON object response is read; anything else just finishes the vote.
            if (element != null && element is JsonObject) {
                val li = checkNotNull(model.landscapeItem.landscapeInfo)
                val info = ServerLandscapeInfo.fromServerJson(element)
                // The local like or dislike is recorded before the count is merged.
                if (isLike) li.like() else li.disLike()
                if (AdsState.bannerShown) checkNotNull(li.serverInfo)
                // Only likesCount is taken from the reply, so the other fields from the info load
                // are kept.
                val serverInfo = li.serverInfo ?: ServerLandscapeInfo()
                serverInfo.likesCount = info.likesCount
                li.serverInfo = serverInfo
                li.invalidateAll()
                li.apply()
            }
            // Cleared whatever the outcome, which allows the next sendLike.
            model.likeRequest = null
            model.onLikeStateChanged?.invoke(LoadingState.idle())
        }
    }
}
