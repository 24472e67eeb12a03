/*
 * Holds one landscape_showcase row, properties in column order.
 */
package app.storage

data class LandscapeShowcase(
  val id: Long,
  val timestamp: String,
  val groupCount: Long,
  val isFirstLoad: Long,
  val versionCheckTimestamp: Long,
  val serverJson: String?,
)
