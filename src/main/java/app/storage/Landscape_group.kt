package app.storage

/**
 * Row type for landscape_group; both JSON columns are non-null here.
 */
data class Landscape_group(
  val id: Long,
  val group_id: Long,
  val showcase_id: Long,
  val server_json: String,
  val local_json: String,
)
