/*
 * Stores two times in the options node ads: callers stamp them with TimeUtils.now() through the
 * timestamp methods and read them back through the getters. Both setters hand the old and new
 * value to invalidateOnChange before storing, so a JSON read goes the same way as a stamp.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import time.TimeUtils
import util.json.JsonUtils
import yo.core.options.OptionsNode

/**
 * When the splash ad (psi) and its buy-unlimited prompt were last shown; 0 while never.
 */
object AdsSettings : OptionsNode("ads") {
    private var psiDisplayTimestamp = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    private var psiBuyUnlimitedTimestamp = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    fun getPsiDisplayTimestamp(): Long = psiDisplayTimestamp

    fun timestampPsiDisplay() {
        psiDisplayTimestamp = TimeUtils.now()
    }

    fun getPsiBuyUnlimitedTimestamp(): Long = psiBuyUnlimitedTimestamp

    fun timestampPsiBuyUnlimited() {
        psiBuyUnlimitedTimestamp = TimeUtils.now()
    }

    override fun doReadJson(json: JsonObject?) {
        // A missing key reads as 0, the never-shown value.
        psiDisplayTimestamp = JsonUtils.getLong(json, "psiDisplay", 0L)
        psiBuyUnlimitedTimestamp = JsonUtils.getLong(json, "psiBuyUnlimited", 0L)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.setLong(json, "psiDisplay", psiDisplayTimestamp)
        JsonUtils.setLong(json, "psiBuyUnlimited", psiBuyUnlimitedTimestamp)
    }
}
