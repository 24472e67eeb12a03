/*
 * Mutable result holder recording whether a landscape is new or was updated, plus its id, which is
 * null until set.
 */
package app.eraser

data class LandscapeResult(
    var newLandscape:Boolean = false,
    var landscapeUpdated:Boolean = false,
    var landscapeId:String? = null
) {
    override fun toString():String {
        return "SkyEraserResult(" +
                "newLandscape=$newLandscape, " +
                "landscapeUpdated=$landscapeUpdated, " +
                "landscapeId=$landscapeId)"
    }
}
