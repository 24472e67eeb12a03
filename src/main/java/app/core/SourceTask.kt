package app.core

import android.net.Uri

/** The link to a shared landscape, being prepared; await() gives it, or null when it failed. */
interface SourceTask {
    suspend fun await(): Uri?
}
