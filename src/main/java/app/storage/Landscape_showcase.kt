package app.storage

/**
 * Row type for landscape_showcase; server_json is the only nullable field.
 */
data class Landscape_showcase(
  val id: Long,
  val timestamp: String,
  val group_count: Long,
  val is_first_load: Long,
  val version_check_timestamp: Long,
  val server_json: String?,
)
