/*
 * Holds the settings for one tile overlay: its provider, transparency, visibility, id, and whether
 * its work runs on the main thread.
 */
package app.map.overlay

data class TileOverlayOptions(val provider: TileOverlayProvider, val transparency: Float = 0f, val visible: Boolean = true,
                              val id: String, val workInMainThread: Boolean = true) {
    override fun toString(): String =
        "YoTileOverlayOptions(provider=$provider, transparency=$transparency, visible=$visible, id=$id, workInMainThread=$workInMainThread)"
}
