package viewmodel

import android.content.Intent

/** An activity the location search asks its host to open. */
class WindowTransitionState(val intent: Intent)
