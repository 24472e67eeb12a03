// Stand-in: the ocean life's decor part (OceanLifePart adds it while the context's decor option
// is on). What it shows is shown nowhere in the project, so it draws nothing beyond BaseScreen.
package ocean.animal

import app.landscape4.BaseScreen

class OceanLifeDecor : BaseScreen("decor")
