// Stand-in: a part of StationLandscape added last to its seasons layer. What it shows is shown
// nowhere in the project, so it draws nothing.
package station

import app.landscape4.BaseScreen

class Lazy : BaseScreen()
