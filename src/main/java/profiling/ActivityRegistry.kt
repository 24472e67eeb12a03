package profiling

import android.app.Activity

/** Holds the class of the app's main activity, which the host registers at start. */
object ActivityRegistry {
    private var mainActivity: Class<out Activity>? = null

    @JvmStatic
    fun getMainActivity(): Class<out Activity>? = mainActivity

    @JvmStatic
    fun setMainActivity(activityClass: Class<out Activity>) {
        mainActivity = activityClass
    }
}
