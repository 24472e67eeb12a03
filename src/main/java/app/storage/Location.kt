/*
 * Holds one location row: its id and its JSON text, both non-null.
 */
package app.storage

data class Location(
  val locationId: String,
  val json: String,
)
