/*
 * Binds thumbnails straight into an ImageView. Whatever the inherited load chooses, whether a
 * resource, a cancel or a Picasso request, is routed to the given view. Cancellation is keyed by
 * the view, so it stops whatever request Picasso holds for that view.
 */
package thumbnail

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import app.settings.LandscapeViewItem

class ViewThumbnailLoader(context: Context) : ThumbnailLoader(context) {
    fun loadInto(radioId: Int, item: LandscapeViewItem, imageView: ImageView) {
        load(radioId, item, object : ThumbnailRequestCallback {
            override fun showResource(resId: Int) {
                imageView.setImageResource(resId)
            }

            override fun cancel() {
                picasso.cancelRequest(imageView)
            }

            override fun startRequest(request: RequestCreator, callback: Callback) {
                request.into(imageView, callback)
            }
        })
    }
}
