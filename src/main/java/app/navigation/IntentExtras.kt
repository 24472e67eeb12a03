/*
 * Names the string extras that notification intents carry, and detects a Firebase-originated
 * launch by requiring both the MAIN action and the origin extra.
 */
package app.navigation

import android.content.Intent

object IntentExtras {
    const val KEY_TITLE = "title"

    const val KEY_MESSAGE = "message"

    const val KEY_ID = "id"

    const val KEY_ORIGIN = "origin"

    const val FIREBASE_ORIGIN = "firebase-notification"

    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        return intent.action == "android.intent.action.MAIN" &&
            intent.getStringExtra(KEY_ORIGIN) == FIREBASE_ORIGIN
    }
}
