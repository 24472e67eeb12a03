/*
 * initHost only sets the shared fragment-host layout; the model's async access and the container
 * id go to the base class.
 */
package yo.radar

import android.os.Bundle
import app.menu2.YoActivity
import app.thumbnail.LayoutResources
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.radar.ui.RadarFragment

/** The radar screen: hosts a [RadarFragment], whose arguments are the intent's extras. */
class RadarActivity : YoActivity(YoModel.buildAsyncAccess(), R.id.fragment_container) {
    override fun createInitialFragment(savedInstanceState: Bundle?): RadarFragment {
        val result = RadarFragment()
        // The intent may carry no extras, and then the fragment gets null arguments.
        result.setArguments(intent.extras)
        return result
    }

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(LayoutResources.fragmentHostActivity)
    }
}
