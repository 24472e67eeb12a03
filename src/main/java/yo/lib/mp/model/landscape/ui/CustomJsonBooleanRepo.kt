package yo.lib.mp.model.landscape.ui

import yo.lib.mp.model.landscape.LandscapeInfo

/** Keeps a check box's value in the landscape info's custom JSON, under the control's id. */
class CustomJsonBooleanRepo(private val info: LandscapeInfo, private val key: String, private val default: Boolean) : BooleanRepo {
    override var b: Boolean
        get() = info.getBoolean(key, default)
        set(value) {
            info.setAttribute(key, value)
        }
}
