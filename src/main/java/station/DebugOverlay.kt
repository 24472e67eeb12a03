// Stand-in: StationLandscape's debug overlay (added only in debug mode). What it marks is shown
// nowhere in the project, so it draws nothing.
package station

import app.landscape4.BaseScreen

class DebugOverlay : BaseScreen()
