/*
 * Font name and size for a rasterizer, plus an optional tag.
 */
package app.actor

class FontStyle(
  val fontName: String,
  val size: Int,
) {
  companion object

  var tag: String? = null

  fun setStyleName(name: String) {
    tag = name
  }
}
