/*
 * Displays a static loading layout while onboarding waits for location detection. It has no logic,
 * and the controller replaces it when detection finishes.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.menu2.YoFragment
import yo.app.R

class LoadingFragment : YoFragment() {
    init {
        logTag = "LoadingFragment"
    }

    override val isRetainable: Boolean get() {
        return false
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(
            R.layout.loading_fragment,
            container,
            false);

        return rootView;
    }
}
