/*
 * Loads a landscape thumbnail as a bitmap and publishes it through the observable bitmapView
 * instead of binding it to a view. loadThumbnail runs the inherited load with a callback that
 * hands the Picasso request to loadWithTarget, which stores the Target and pushes any loaded
 * bitmap into bitmapView. On failure, fallbackToArchive clears the bitmap and, for local or
 * content-URL landscapes, asks the base class to build the thumbnail from the archive. A listener
 * added once on eventSignal then requests the thumbnail again for pendingArchiveItem.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.core.event.BooleanProperty as ObservableValue
import rs.core.event.EventListeners
import rs.core.p
import app.settings.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo

class BitmapThumbnailLoader(context: Context) : ThumbnailLoader(context) {
    /**
     * Holding the Target in a field keeps it reachable while its request is pending, since Picasso
     * keeps only a weak reference to targets.
     */
    private var target: Target? = null
    /**
     * Names the item to reload once an archive-built thumbnail is ready. loadThumbnail clears it,
     * so a late ready event cannot reload an older item.
     */
    private var pendingArchiveItem: LandscapeViewItem? = null
    /**
     * Stops repeated failures from adding more than one eventSignal listener.
     */
    private var isThumbReadyListenerAdded = false
    val bitmapView = ObservableValue<Bitmap?>(null)

    companion object {
        // Ignores the event's contents and simply re-requests the pending item.
        private fun onThumbnailReady(loader: BitmapThumbnailLoader, item: LandscapeViewItem, result: ThumbnailLoader.ThumbReadyEvent) {
            p("BitmapThumbnailLoader", "onThumbnailReady")
            loader.requestThumbnail(item)
        }

        fun loadWithRequest(loader: BitmapThumbnailLoader, requestCreator: RequestCreator, item: LandscapeViewItem) {
            loader.loadWithTarget(requestCreator, item)
        }

        fun onLoadFailed(loader: BitmapThumbnailLoader, item: LandscapeViewItem) {
            loader.fallbackToArchive(item)
        }
    }

    init {
        fadeEnabled = false
    }

    /**
     * Runs the second pass after the archive thumbnail is ready. It works like loadWithTarget, but
     * a failure is ignored, so a repeated failure cannot start another archive build.
     */
    private fun requestThumbnail(item: LandscapeViewItem) {
        load(0, item, object : ThumbnailRequestCallback {
            override fun showResource(resId: Int) {}

            override fun cancel() {}

            override fun startRequest(request: RequestCreator, callback: Callback) {
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        bitmapView.setValue(bitmap)
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        // No-op
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        // No-op
                    }
                }

                request.into(target)
                setTarget(target)
            }
        })
    }

    fun setTarget(target: Target) {
        this.target = target
    }

    fun clear() {
        bitmapView.setValue(null)
    }

    fun loadThumbnail(item: LandscapeViewItem) {
        p("BitmapThumbnailLoader", "loading thumb for " + item.landscapeId)
        pendingArchiveItem = null

        load(0, item, object : ThumbnailRequestCallback {
            override fun showResource(resId: Int) {
                // No-op
            }

            override fun cancel() {
                // No-op
            }

            override fun startRequest(request: RequestCreator, callback: Callback) {
                loadWithRequest(this@BitmapThumbnailLoader, request, item)
            }
        })
    }

    private fun loadWithTarget(requestCreator: RequestCreator, item: LandscapeViewItem) {
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                bitmapView.setValue(bitmap)
            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                onLoadFailed(this@BitmapThumbnailLoader, item)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                // No-op
            }
        }

        this.target = target
        requestCreator.into(target)
    }

    private fun fallbackToArchive(item: LandscapeViewItem) {
        // loading failed, try to create the thumbnail from the landscape archive
        bitmapView.setValue(null)
        val info = item.landscapeInfo
        if (info != null) {
            // A landscapeInfo without an id throws. A remote id, or a null landscapeInfo, falls
            // through with bitmapView already cleared and nothing more done.
            val id = info.id
                ?: throw IllegalStateException("Required value was null.")
            if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
                // The listener is registered before createThumbnail so a completion fired during
                // that call is still seen. It is added once and reloads only the current item.
                pendingArchiveItem = item
                if (!isThumbReadyListenerAdded) {
                    isThumbReadyListenerAdded = true
                    eventSignal.add(EventListeners.create { value ->
                        val pending = pendingArchiveItem
                        if (pending != null) {
                            onThumbnailReady(this, pending, value as ThumbnailLoader.ThumbReadyEvent)
                        }
                    })
                }
                // we need to create the thumbnail file
                p("BitmapThumbnailLoader", "onBitmapLoadFailed: creating thumb from landscape archive ...")
                createThumbnailFromArchive(0, item)
                return
            }
        }
    }
}
