// Stand-in for Google Play services' App Indexing (com.google.android.gms.appindexing), which no
// registry serves here. Only the members the app calls: an android-app URI, the form of a referrer
// app (android-app://<package>[/<scheme>[/<host>[/<path>]]]), and the package it names.
package com.google.android.gms.appindexing

import android.net.Uri

class AndroidAppUri private constructor(private val uri: Uri) {
    /** The referring app's package: the URI's host part. */
    val packageName: String get() = uri.host!!

    override fun toString(): String = uri.toString()

    companion object {
        /** Throws IllegalArgumentException unless the URI is android-app://<package>... */
        @JvmStatic
        fun newAndroidAppUri(uri: Uri): AndroidAppUri {
            require(uri.scheme == "android-app") { "Not an android-app URI: $uri" }
            require(!uri.host.isNullOrEmpty()) { "No package name in: $uri" }
            return AndroidAppUri(uri)
        }
    }
}
