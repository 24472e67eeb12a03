// Stand-in for Firebase Dynamic Links (the link-shortening service), which no registry serves here.
// There is no link server, so every short-link request fails at once; the share code then goes on
// without a landscape link. Only the members the app calls.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

class DynamicLink private constructor() {
    class Builder internal constructor() {
        fun setLink(link: Uri): Builder = this
        fun setDomainUriPrefix(prefix: String): Builder = this
        fun setAndroidParameters(parameters: AndroidParameters): Builder = this
        fun setIosParameters(parameters: IosParameters): Builder = this

        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> =
            Tasks.forException(IllegalStateException("No dynamic link service"))
    }

    class AndroidParameters private constructor() {
        class Builder {
            fun setMinimumVersion(version: Int): Builder = this
            fun build(): AndroidParameters = AndroidParameters()
        }
    }

    class IosParameters private constructor() {
        class Builder(bundleId: String) {
            fun build(): IosParameters = IosParameters()
        }
    }
}

interface ShortDynamicLink {
    val shortLink: Uri?
    val previewLink: Uri?
}
