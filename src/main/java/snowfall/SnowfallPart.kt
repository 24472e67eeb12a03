package snowfall

import app.landscape4.BaseScreen
import app.util.FloatRange

/**
 * Stand-in (start chain: VillageLandscape): the falling snow. Its flakes are shown nowhere in the
 * project, so it does nothing beyond [BaseScreen]: it keeps the height and depth ranges given.
 */
class SnowfallPart : BaseScreen() {
    var heightRange = FloatRange(0f)
    var depthRange = FloatRange(0f)
}
