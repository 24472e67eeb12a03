package app.platform

import android.content.Context
import android.content.SharedPreferences
import app.util.AppContextHolder

/**
 * The app's key-value settings, kept in its SharedPreferences file "settings": CoreModel.remoteConfig,
 * YoModel.settings, AppPreferences, AppOptions and the remote config timestamps read and write here.
 */
object RecentItemsController {
    private const val name = "settings"

    private val prefs: SharedPreferences
        get() = AppContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    operator fun get(key: String): Any? = prefs.all[key]

    @JvmOverloads
    fun getString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    fun findString(key: String): String? = getString(key, null)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    @JvmOverloads
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    @JvmOverloads
    fun getInt(key: String, defaultValue: Int = 0): Int = prefs.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    @JvmOverloads
    fun getLong(key: String, defaultValue: Long = 0L): Long = prefs.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun keys(): Set<String> = prefs.all.keys

    fun setString(key: String, value: String?) = putString(key, value)

    fun setLong(key: String, value: Long) = putLong(key, value)

    fun has(key: String): Boolean = prefs.contains(key)

    /** Every stored setting as a "key=value" line, sorted by key, for the detailed report. */
    fun dumpSettings(): String = prefs.all.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}\n" }
}
