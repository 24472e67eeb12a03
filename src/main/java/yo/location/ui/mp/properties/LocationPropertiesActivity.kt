/*
 * Hosts a location properties fragment in the shared fragment-host layout, handing the launching
 * intent's extras unchanged to the fragment as its arguments.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import app.menu2.YoActivity
import app.permission.Ids
import app.thumbnail.LayoutResources
import app.ui.location.LocationPropertiesFragment
import yo.lib.mp.model.YoModel

class LocationPropertiesActivity : YoActivity(YoModel.buildAsyncAccess(), Ids.locationProperties) {
    override fun createInitialFragment(savedInstanceState: Bundle?): LocationPropertiesFragment {
        val result = LocationPropertiesFragment()
        // Whatever the caller put in the intent reaches the fragment as it is; null extras give
        // null arguments.
        result.setArguments(intent.extras)
        return result
    }

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(LayoutResources.fragmentHostActivity)
    }

    companion object
}
