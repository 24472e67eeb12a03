/*
 * Checks how LandscapeFiles builds a share Uri for a landscape. A file under the app's files
 * folder maps to a content Uri of the given provider authority under its files segment, while a
 * landscape already at a content Uri is shared under that Uri. It also checks that the share
 * intent is ACTION_SEND with the landscape MIME type and the Uri as its stream.
 */
package files;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yo.lib.mp.model.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
public class LandscapeFilesTest {
    @Test
    public void aLandscapeFileIsSharedThroughTheAppsFileProviderAsALandscape() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is never created; only its path decides the Uri.
        File file = new File(context.getFilesDir(), "landscapes/lake.yla");
        LandscapeInfo info = new LandscapeInfo("file://" + file.getAbsolutePath());

        Uri uri = LandscapeFiles.INSTANCE.getShareUri(context, info, "yo.app.fileprovider");
        // The path relative to the files folder, landscapes/lake.yla, follows the provider's files
        // segment.
        assertEquals("content://yo.app.fileprovider/files/landscapes/lake.yla", uri.toString());

        Intent intent = LandscapeFiles.INSTANCE.createShareIntent(uri);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("application/yowindow", intent.getType());
        assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aContentLandscapeIsSharedUnderItsOwnUri() {
        Context context = RuntimeEnvironment.getApplication();
        LandscapeInfo info = new LandscapeInfo("content://documents/lake.yla");
        assertEquals(Uri.parse("content://documents/lake.yla"), LandscapeFiles.INSTANCE.getShareUri(context, info, "yo.app.fileprovider"));
    }
}
