/*
 * Fetches the request's bitmap synchronously, logging any failure and returning null instead of
 * throwing.
 */
package app.ui.dialog

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import rs.core.p

internal fun RequestCreator.loadBitmap(): Bitmap? {
    try {
        return get()
    } catch (t: Throwable) {
        p("Picasso get error: $t")
    }
    return null
}
