package clock

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * The desk clock's content provider: its alarms (`content://<authority>/alarms`: hour, minutes, on or off) and their
 * instances (`content://<authority>/instances`: one ringing of an alarm, its time and state), kept in a database. The
 * host sets the authority at start, as the manifest names it.
 */
class ClockProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, "alarms.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minutes INTEGER, enabled INTEGER)")
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, alarm_id INTEGER, time INTEGER, state INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    /** The table a uri names: its first path segment. */
    private fun table(uri: Uri) = uri.pathSegments[0]

    private fun changed(uri: Uri, count: Int): Int {
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = helper.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = helper.writableDatabase.insertOrThrow(table(uri), null, values)
        changed(uri, 1)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        changed(uri, helper.writableDatabase.update(table(uri), values, selection, selectionArgs))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        changed(uri, helper.writableDatabase.delete(table(uri), selection, selectionArgs))

    override fun getType(uri: Uri): String? = null

    companion object {
        private var authority: String? = null

        @JvmStatic
        fun getAuthority(): String? = authority

        @JvmStatic
        fun setAuthority(value: String) {
            authority = value
        }
    }
}
