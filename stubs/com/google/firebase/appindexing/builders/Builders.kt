// Stand-in builders of Firebase App Indexing (see ../FirebaseAppIndex.kt): indexables and actions
// made from their name and URL. Only the members the app calls.
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.Indexable

class IndexableBuilder {
    private var name: String? = null
    private var url: String? = null

    fun setName(name: String): IndexableBuilder = apply { this.name = name }

    fun setUrl(url: String): IndexableBuilder = apply { this.url = url }

    fun build(): Indexable = Indexable(name, url)
}

object Indexables {
    @JvmStatic
    fun digitalDocumentBuilder(): IndexableBuilder = IndexableBuilder()
}

object Actions {
    @JvmStatic
    fun newView(name: String, url: String): Action = Action("ViewAction", name, url)
}
