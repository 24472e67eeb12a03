/*
 * Shows a landscape cover in two stacked ImageViews: a thumbnail that Picasso loads into
 * CoverTarget, and a higher-resolution cover revealed over it once available. onCreate connects
 * the shared CoverViewModel's callbacks to Picasso and to CoverLoader. The public
 * onViewCreated(view), called after onCreate, sizes both views and hands the fragment arguments to
 * the view model. A cover request first tries an offline-only Picasso load and falls back to
 * CoverLoader; either way, the bitmap goes through revealCover, which scales it to fill the cover
 * area. onDestroy cancels the Picasso request, the coroutine and the loader.
 */
package app.cover

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.android.ext.setVisibleOrGone
import app.coroutines.CoroutineContexts
import app.landscape.card.CoverViewModel
import app.settings.LandscapeViewItem
import app.thumbnail.DimenResources
import app.thumbnail.ViewIdResources
import app.ui.dialog.loadBitmap
import app.ui.intent.toMap
import app.ui.EditTextBinding
import app.data.Bundle2
import config.FeatureFlags
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.event.ChangeListener
import rs.core.event.Listeners
import rs.core.p
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {
    /**
     * Subtracted from coverHeight wherever the visible cover height is used, both for the view
     * sizes and for the scale matrices.
     */
    private var offset = 0
    private lateinit var viewModel: CoverViewModel
    private var loadJob: Job? = null
    private lateinit var thumbnailCover: ImageView
    private lateinit var landscapeCover: ImageView
    private var coverHeight = 0
    private var currentBitmap: Bitmap? = null
    /**
     * When true, native landscapes are aligned to the bottom of the cover instead of being
     * centered.
     */
    private var nativeCover = true
    /**
     * Kept in a field because Picasso holds targets weakly and because cancelRequest needs this
     * same instance.
     */
    private var thumbnailTarget = CoverTarget()
    private val coverLoader = CoverLoader()
    /**
     * Added in onViewCreated and removed in onDestroy; it tells the view model when isLoaded turns
     * true.
     */
    private val coverListener: ChangeListener<Boolean> = Listeners.create { z ->
        if (z) {
            viewModel.onCoverLoaded()
        }
    }


    private inner class CoverTarget : Target {
        override fun onBitmapLoaded(
            bitmap: Bitmap?,
            from: Picasso.LoadedFrom?) {
            viewModel.setIsLoading(false)
            if (bitmap == null) {
                return
            }
            applyThumbnailBitmap(bitmap)
        }


        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
            viewModel.setIsLoading(false)
        }

        override fun onPrepareLoad(drawable: Drawable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p("CoverFragment", "onCreate")
        coverHeight = resources.getDimensionPixelSize(DimenResources.coverHeight)
        // Scoped to the parent fragment, so the parent and this fragment share the same
        // CoverViewModel.
        viewModel = ViewModelProvider(requireParentFragment()).get(
            CoverViewModel::class.java
        )
        viewModel.nativeLandscapeThumbnailUriFactory = { "assets://landscape/cover/$it.jpg" }
        viewModel.onLoadThumbnail = { uri: String ->
            val imageUri = uri.replace("assets://", "file:///android_asset/")
            Picasso.get().cancelRequest(thumbnailTarget)
            viewModel.isLoading.set(true)
            Picasso.get().load(imageUri).into(thumbnailTarget)
        }

        viewModel.onOpenUrl = { cover: String ->
            FeatureFlags.openUrl(cover)
        }

        viewModel.onLoadCover = { uri: String ->
            loadHighResCover(uri)
        }

        viewModel.onLoadCoverForItem = setOnLoadCoverForItem@{ item: LandscapeViewItem ->
            p(
                "CoverFragment",
                "onLoadCoverForItem: $item"
            )
            // A request that arrives while CoverLoader is busy is dropped, not queued.
            if (coverLoader.isLoading.get()) {
                p(
                    "CoverFragment",
                    "onLoadCoverForItem: already loading")
                return@setOnLoadCoverForItem
            }
            coverLoader.load(item)
        }

        coverLoader.isLoading.onChange { z -> viewModel.setIsLoading(z)  }

        coverLoader.onLoaded.onChange { bitmap : Bitmap? ->
            p("CoverFragment",
                "on cover loaded ok=${bitmap!=null}"
            )
            viewModel.isLoading.set(false)
            if (bitmap == null) {
                viewModel.isLoaded.set(false)
            } else {
                // The high-res cover supersedes the thumbnail, so the pending thumbnail request is
                // cancelled.
                Picasso.get().cancelRequest(thumbnailTarget)
                // No BitmapDrawable means no thumbnail is showing yet. In that case, revealCover
                // makes the cover visible directly; otherwise, it uses
                // EditTextBinding(landscapeCover).start().
                val hasPlaceholder = thumbnailCover.drawable !is BitmapDrawable
                revealCover(bitmap, hasPlaceholder)
                viewModel.isLoaded.set(true)
            }
        }
    }


    private fun revealCover(bitmap: Bitmap, animate: Boolean) {
        p("CoverFragment", "revealCoverWithBitmap: $bitmap")
        this.currentBitmap = bitmap
        applyCoverWithTransform(bitmap)
        if (animate) {
            landscapeCover.setVisibleOrGone(true)
        } else {
            EditTextBinding(landscapeCover).start()
        }
    }

    private fun applyThumbnailBitmap(bitmap: Bitmap) {
        applyThumbnailWithTransform(bitmap)
    }

    private fun applyCoverWithTransform(bitmap: Bitmap) {
        p("CoverFragment", "applyCoverImageWithTransformation")
        landscapeCover.setImageBitmap(bitmap)
        // This is center-crop math: the larger of the width and height ratios makes the image
        // cover both dimensions. For example, a 1080-wide window, a visible height of 600 and an
        // 800×800 bitmap give scaleX 1.35, scaleY 0.75 and scale 1.35, for a 1080×1080 result with
        // diffHeight 480.
        val scaleX = requireActivity().window.decorView.width.toFloat() / bitmap.width
        val scaleY = (coverHeight - offset).toFloat() / bitmap.height
        val scale = if (scaleY > scaleX) scaleY else scaleX
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val destWidth = bitmap.width * scale
        val destHeight = bitmap.height * scale
        val diffWidth = destWidth - requireActivity().window.decorView.width
        val diffHeight = destHeight - (coverHeight - offset)
        // Native landscapes shift up by the full overflow (-480 in the example), which shows the
        // bottom. Others shift by half (-240), which centers them. Horizontal overflow is always
        // split evenly.
        if (this.nativeCover) {
            if (LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)) {
                matrix.postTranslate(
                    (-(diffWidth / 2.toFloat())).toFloat(),
                    -(diffHeight * 1.0f)
                )
            } else {
                matrix.postTranslate(
                    (-(diffWidth / 2.toFloat())).toFloat(),
                    (-(diffHeight / 2.toFloat())).toFloat()
                )
            }
        } else {
            matrix.postTranslate(
                (-(diffWidth / 2.toFloat())).toFloat(),
                (-(diffHeight / 2.toFloat())).toFloat()
            )
        }
        landscapeCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeCover.imageMatrix = matrix
    }

    private fun applyThumbnailWithTransform(bitmap: Bitmap) {
        p("CoverFragment", "applyThumbnailBitmapWithTransformation")
        thumbnailCover.setImageBitmap(bitmap)
        // Uses the same fill math as applyCoverWithTransform, but the width comes from the display
        // metrics rather than from the window's decor view.
        val scaleX = resources.displayMetrics.widthPixels.toFloat() / bitmap.width
        val scaleY = (coverHeight - offset).toFloat() / bitmap.height
        val scale = if (scaleY > scaleX) scaleY else scaleX
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val destWidth = bitmap.width * scale
        val destHeight = bitmap.height * scale
        val diffWidth = destWidth - resources.displayMetrics.widthPixels
        val diffHeight = destHeight - (coverHeight - offset)
        if (this.nativeCover) {
            if (LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)) {
                matrix.postTranslate(
                    (-(diffWidth / 2.toFloat())).toFloat(),
                    -(diffHeight * 1.0f)
                )
            } else {
                matrix.postTranslate(
                    (-(diffWidth / 2.toFloat())).toFloat(),
                    (-(diffHeight / 2.toFloat())).toFloat()
                )
            }
        } else {
            matrix.postTranslate(
                (-(diffWidth / 2.toFloat())).toFloat(),
                (-(diffHeight / 2.toFloat())).toFloat()
            )
        }
        thumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        thumbnailCover.imageMatrix = matrix
    }

    private fun loadHighResCover(uri: String) {
        // Runs on the main thread, because Dispatchers.Main, added last, overrides any dispatcher
        // in defaultContext. The job is kept so that onDestroy can cancel it.
        loadJob = lifecycleScope.launch(CoroutineContexts.defaultContext + Dispatchers.Main) {
            val bitmap = loadCoverBitmap(uri)
            if (bitmap != null) {
                viewModel.isLoading.set(false)
                Picasso.get().cancelRequest(thumbnailTarget)
                revealCover(bitmap, true)
                viewModel.isLoaded.set(true)
            } else {
                // The image is not in the cache or assets, so this falls back to CoverLoader
                // unless it is already loading; its onLoaded listener then reveals the cover.
                val loader = coverLoader
                if (loader.isLoading.get()) {
                    p(
                        "CoverFragment",
                        "loadHighResCover: already loading")
                    return@launch
                }
                loader.load(viewModel.landscapeItem)
            }
        }
    }

    private suspend fun loadCoverBitmap(uri: String): Bitmap? {
        return fetchOfflineBitmap(uri)
    }

    // Only reads the image from cache or assets, never from the network
    private suspend fun fetchOfflineBitmap(uri: String): Bitmap? {
        val offlineUri = uri.replace("assets://", "file:///android_asset/")

        // The Picasso load blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            Picasso.get().load(offlineUri)
                    .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).loadBitmap()
        }


    }

    override fun onDestroy() {
        p("CoverFragment", "onDestroy")
        // Stops the thumbnail request before the view model and the loader are disposed.
        Picasso.get().cancelRequest(thumbnailTarget)
        viewModel.isLoaded.removeListener(coverListener)
        viewModel.dispose()
        coverLoader.dispose()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    /**
     * Not the framework override, which also takes a Bundle. It must be called after onCreate
     * because it uses viewModel and coverHeight.
     */
    fun onViewCreated(view: View) {
        viewModel.isLoaded.addListener(coverListener)
        thumbnailCover = view.findViewById(ViewIdResources.thumbnailCover)
        thumbnailCover.layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverHeight - offset)
        landscapeCover = view.findViewById(ViewIdResources.landscapeCover)
        // Both views share one LayoutParams object, so they get the same size, matching the height
        // that the matrices use.
        landscapeCover.layoutParams = thumbnailCover.layoutParams
        // The cover stays hidden until revealCover shows it.
        landscapeCover.setVisibleOrGone(false)
        thumbnailCover.setImageDrawable(null)
        val args = requireArguments()
        val bundle = Bundle2(args.toMap())
        viewModel.onViewCreated(bundle)
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): app.cover.CoverFragment {
            val result = app.cover.CoverFragment()
            val arguments = Bundle()
            // The item travels as JSON under "item", and onViewCreated hands all the arguments to
            // the view model as a Bundle2.
            arguments.putString("item", item.toJsonString())
            result.arguments = arguments
            return result
        }
    }
}
