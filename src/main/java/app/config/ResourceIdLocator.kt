package app.config

import android.content.Context
import resource.ResourceLocator

/** A raw Android resource, read through [context]. */
class ResourceIdLocator(val context: Context, val resourceId: Int) : ResourceLocator {
    override fun toString(): String = "ResourceIdLocator(resourceId=$resourceId)"
}
