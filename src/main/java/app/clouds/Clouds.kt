// Stand-in: the clouds part of StationLandscape. The clouds' look and drift are shown nowhere in
// the project, so it draws nothing; it keeps the low and high height ranges it is given.
package app.clouds

import app.landscape4.BaseScreen
import app.util.FloatRange

class Clouds : BaseScreen() {
    var lowRange: FloatRange? = null
    var highRange: FloatRange? = null
}
