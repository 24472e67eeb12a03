/*
 * Runs a thumbnail loader on a landscape folder that has a photo but no thumbnail file yet. It
 * checks that the loader writes a 16 by 16 thumbnail at the item's thumbnail path and reports the
 * item's index. It then checks that a second load draws that thumbnail into the image view. While
 * it polls, the test sleeps for background threads and idles the main looper so that work posted
 * to it can run.
 */
package thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import app.settings.LandscapeViewItem
import app.util.AppContextHolder
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Size
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class ViewThumbnailLoaderTest {
    /**
     * Polls for up to 10 s, sleeping 10 ms and idling the main looper by 50 ms each pass. On
     * timeout it returns without an error, so the assertions that follow are what fail.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** A local landscape whose thumbnail file is missing gets it made from the photo in its folder, then shown in its view. */
    @Test
    fun missingThumbnailIsMadeFromLandscapePhotoAndShown() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        // The system creates the manifest's providers; Robolectric does it on request
        Robolectric.setupContentProvider(PicassoProvider::class.java, "yo.app.com.squareup.picasso")
        val dir = File(app.filesDir, "my_landscape").apply { mkdirs() }
        val photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.BLUE)
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The item's thumbnail URL points at this file beside the folder, and the file does not
        // exist when the test starts.
        val thumbnailFile = File(app.filesDir, "my_landscape.thumb_new2")
        val info = LandscapeInfo("file://" + dir.absolutePath)
        info.localPath = dir.absolutePath
        val item = LandscapeViewItem("author", info.id)
        item.landscapeInfo = info
        item.thumbnailUrl = "file://" + thumbnailFile.absolutePath

        val loader = ViewThumbnailLoader(app)
        // The photo is 64 by 32, so a 16 by 16 file on disk shows that the loader made the file at
        // this size and did not copy the photo.
        loader.thumbnailSize = Size(16f, 16f)
        val ready = ArrayList<Int>()
        loader.eventSignal.add { ready.add(it.itemIndex) }
        val view = ImageView(app)
        loader.loadInto(3, item, view)
        waitFor { ready.isNotEmpty() }
        assertEquals(listOf(3), ready)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(thumbnailFile.absolutePath, bounds)
        assertEquals(16, bounds.outWidth)
        assertEquals(16, bounds.outHeight)

        // The same index and view again; by now the file exists, and the test waits until the view
        // holds a 16-pixel-wide bitmap.
        loader.loadInto(3, item, view)
        waitFor { (view.drawable as? BitmapDrawable)?.bitmap?.width == 16 }
        assertEquals(16, (view.drawable as BitmapDrawable).bitmap.height)
    }
}
