/*
 * Immutable row pairing a string id with its JSON text.
 */
package app.storage

public data class JsonMap(
    public val id: String,
    public val json: String,
) {
    override fun toString(): String = "Json_map(id=$id, json=$json)"
}
