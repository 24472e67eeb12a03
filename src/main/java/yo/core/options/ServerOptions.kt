/*
 * Keeps the yo server picked in the debug menu as the "server" option group, read from and written
 * to the options JSON under "yoServer"; setting it reports the change to the options.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * The yo server picked in the debug menu; null means the default one.
 */
object ServerOptions : OptionsNode("server") {
    private var yoServer: String? = null

    fun getYoServer(): String? = yoServer

    fun setYoServer(value: String?) {
        // Gets the old value before the field is overwritten.
        invalidateOnChange(yoServer, value)
        yoServer = value
    }

    override fun doReadJson(json: JsonObject?) {
        yoServer = JsonUtils.getString(json, "yoServer")
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.setString(json, "yoServer", yoServer)
    }
}

typealias OptionsOverride = ServerOptions
