package yo.lib.mp.model.ui

import yo.app.R

/**
 * The app's drawables by name: a name the model or the server gives (an alert icon, a menu icon,
 * a reward image) maps to the resource id of the drawable of that name.
 */
object AndroidImages {
    @JvmField
    val map: Map<String, Int> = R.drawable::class.java.fields.associate { it.name to it.getInt(null) }

    fun getOrNull(name: String?): Int? = map[name]

    fun get(name: String): Int = map[name] ?: throw IllegalArgumentException("No drawable named $name")
}
