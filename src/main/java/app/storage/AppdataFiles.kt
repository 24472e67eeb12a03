/*
 * Immutable row holding a file path and its expiration GMT string.
 */
package app.storage

public data class AppdataFiles(
  public val file_path: String,
  public val expiration_gmt: String,
) {
  override fun toString(): String = "Appdata_files(file_path=$file_path, expiration_gmt=$expiration_gmt)"
}
