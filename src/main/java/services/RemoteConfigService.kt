package services

import platform.Actor
import rs.core.task.Task2

/**
 * The remote config backend behind YoRemoteConfig: tasks that set the defaults and fetch, and reads
 * of the active values.
 */
interface RemoteConfigService {
    fun createDefaultsTask(xmlLocator: Actor): Task2

    /**
     * Fetched values younger than [delay] seconds are taken from the cache.
     */
    fun createFetchTask(delay: Long): Task2

    fun setDeveloperMode(debug: Boolean)

    fun getFlag(key: String): Boolean

    fun getString(key: String): String

    fun getLong(key: String): Long

    /**
     * Makes the fetched values the ones that reads return.
     */
    fun activate()
}
