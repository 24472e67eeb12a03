// Stand-in: the trains part of StationLandscape (the trains that run through the station). How the
// trains are made and sent is shown nowhere in the project, so it runs none and draws nothing.
package station

import app.landscape4.BaseScreen

class RadarFrame : BaseScreen() {
    /** Puts the trains back to the start of their runs; with no trains there is nothing to reset. */
    fun reset() {
    }
}
