// Stand-in: the station platform of StationLandscape's street. Its look is shown nowhere in the
// project, so it draws nothing.
package station

import app.landscape4.BaseScreen

class Platform : BaseScreen()
