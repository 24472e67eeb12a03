/*
 * Checks that AndroidImages maps a name to the drawable of that name, and that getOrNull gives
 * null for an unknown name.
 */
package yo.lib.mp.model.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import yo.app.R

class AndroidImagesTest {
    @Test
    fun aNameMapsToTheDrawableOfThatName() {
        assertEquals(R.drawable.error_icon, AndroidImages.get("error_icon"))
        assertNull(AndroidImages.getOrNull("no_such_image"))
    }
}
