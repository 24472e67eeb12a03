/*
 * Pins the numeric resource ids used in code to the resources they should name, both by entry name
 * and by inflating layouts and finding the expected views in them. A second test checks that the
 * layout, drawable, dimension and boolean helpers resolve to resources that load with usable
 * values. A third test runs under a sw600dp configuration to see the tablet flag turn on.
 */
package app.res

import android.content.Context
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources
import common.CommonIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import spine.bridge.ResourceIdsA
import spine.bridge.ResourceIdsB

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    /**
     * Read through a getter on each use, so every test gets the application of its own Robolectric
     * run.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun fixedNumericIdsNameTheResourcesTheCodeMeans() {
        val res = context.resources
        assertEquals("stations_map_activity", res.getResourceEntryName(ResourceIds.resourceId09))
        assertEquals("fragment_container", res.getResourceEntryName(ViewIds.viewId06))
        assertEquals("list", res.getResourceEntryName(ViewIds.viewId10))
        // StationsMapActivity's layout holds the container that YoActivity gets as ViewIds.viewId06.
        val root = LayoutInflater.from(context).inflate(ResourceIds.resourceId09, null)
        assertNotNull(root.findViewById(ViewIds.viewId06))
        // The list menu dialog inflates ResourceIdsB.secondId, finds its ListView as ResourceIdsA.firstId,
        // and shows its rows through an ArrayAdapter on ResourceIdsB.firstId / ResourceIdsA.secondId.
        val dialog = LayoutInflater.from(context).inflate(ResourceIdsB.secondId, null)
        val list = dialog.findViewById<ListView>(ResourceIdsA.firstId)
        // The dialog's list carries the same id as ViewIds.viewId10, so the two constants name one
        // view.
        assertEquals(ViewIds.viewId10, list.id)
        val adapter = ArrayAdapter(context, ResourceIdsB.firstId, ResourceIdsA.secondId, arrayOf("Cache"))
        // With no recycled view, getView inflates the row layout and puts the string into the text
        // view id given to the adapter.
        val row = adapter.getView(0, null, list)
        assertEquals("Cache", row.findViewById<TextView>(ResourceIdsA.secondId).text.toString())
    }

    @Test
    fun helpersHandOutResourcesThatLoad() {
        val dialog = LayoutInflater.from(context).inflate(LayoutRes.unlockDialog, null)
        assertTrue(dialog.findViewById<TextView>(CommonIds.title) is TextView)
        assertNotNull(dialog.findViewById(CommonIds.button))
        val icon = ContextCompat.getDrawable(context, DrawableResources.stationActive)
        assertTrue(checkNotNull(icon).intrinsicWidth > 0)
        assertTrue(context.resources.getDimensionPixelSize(DimenResources.smallPadding) > 0)
        // Under the default configuration the flag is false, and the sw600dp test below flips it.
        assertFalse(context.resources.getBoolean(BoolResources.isTablet))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletFlagFollowsTheScreenWidth() {
        assertTrue(context.resources.getBoolean(BoolResources.isTablet))
    }
}
