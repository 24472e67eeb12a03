package newyear

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: VillageLandscape): the New Year tree. How it is decorated and lit is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen] at its distance: it keeps its
 * scale.
 */
class NewYearTree(distance: Float, name: String, anchor: String?) : BaseScreen(name, anchor) {
    var treeScale = 1f

    init {
        setDistance(distance)
    }
}
