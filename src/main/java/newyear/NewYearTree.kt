package newyear

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: VillageLandscape): the New Year tree. How it is decorated and lit is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen] at its distance: it keeps its
 * scale and its place in the world.
 */
class NewYearTree(distance: Float, name: String, anchor: String?) : BaseScreen(name, anchor) {
    var treeScale = 1f
    private var worldX = 0f
    private var worldZ = 0f

    fun setWorldX(value: Float) {
        worldX = value
    }

    fun setWorldZ(value: Float) {
        worldZ = value
    }

    init {
        setDistance(distance)
    }
}
