/*
 * Passes an egg and landscape view to EggActor, adding nothing else.
 */
package ocean.animal

import app.egg.EggActor
import app.landscape4.LandscapeView
import yo.lib.mp.model.landscape.eggHunt.Egg

class EggView(egg: Egg, landscapeView: LandscapeView) : EggActor(egg, landscapeView) {

}
