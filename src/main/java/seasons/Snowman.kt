// Stand-in: the station's snowman (StationLandscape). Its look is shown nowhere in the project, so
// it draws nothing; it keeps its place in the world and its scale.
package seasons

import app.landscape4.BaseScreen

class Snowman(name: String) : BaseScreen(name) {
    private var worldX = 0f
    private var worldZ = 0f
    var scale = 1f

    fun setWorldX(value: Float) {
        worldX = value
    }

    fun setWorldZ(value: Float) {
        worldZ = value
    }
}
