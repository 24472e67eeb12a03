/*
 * Copies an Android Intent's data URI, MIME type and extras into an ActivityResult and returns
 * that same object.
 */
package app.intent

import ui.ActivityResult
import android.content.Intent
import app.ui.intent.toMap
import app.data.Bundle2

fun ActivityResult.applyIntent(intent: Intent?): ActivityResult {
    // A null intent leaves every field as it was.
    if (intent == null) return this
    val uri = intent.data
    this.data = uri?.toString()
    this.mimeType = intent.type
    // Without extras an empty Bundle2 is assigned, never null.
    this.extras = intent.extras?.toMap()?.let(::Bundle2) ?: Bundle2()
    return this
}
