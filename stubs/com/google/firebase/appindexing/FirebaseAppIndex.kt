// Stand-in for Firebase App Indexing, which no registry serves here. There is no search index to
// publish to: the indexables and the started user actions are kept in memory on the device, and
// each call completes at once. Only the members the app calls.
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A piece of the app's content: a name and the URL that opens it. */
class Indexable(val name: String?, val url: String?)

/** A user's action on the app's content: its type (such as "ViewAction"), a name and a URL. */
class Action(val type: String, val name: String, val url: String)

class FirebaseAppIndex private constructor() {
    private val indexables = LinkedHashMap<String?, Indexable>()

    fun update(vararg items: Indexable): Task<Void> {
        for (item in items) indexables[item.url] = item
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseAppIndex()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAppIndex = instance
    }
}

class FirebaseUserActions private constructor() {
    private val started = ArrayList<Action>()

    fun start(action: Action): Task<Void> {
        started.add(action)
        return Tasks.forResult(null)
    }

    fun end(action: Action): Task<Void> {
        started.remove(action)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseUserActions()

        @JvmStatic
        fun getInstance(context: Context): FirebaseUserActions = instance
    }
}
