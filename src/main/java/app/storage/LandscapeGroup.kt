/*
 * Immutable value of three ids plus server and local JSON text.
 */
package app.storage

data class LandscapeGroup(
  val id: Long,
  val groupId: Long,
  val showcaseId: Long,
  val serverJson: String,
  val localJson: String,
)
