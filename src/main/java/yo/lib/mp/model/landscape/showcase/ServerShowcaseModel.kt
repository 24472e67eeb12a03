package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import util.json.JsonUtils

/**
 * The showcase as the server describes it: its version time, the total number of groups and the
 * groups it holds. The server's JSON keys are named nowhere in the code: fromJson reads them under
 * the models' own property names (a reading, named in the README).
 */
class ServerShowcaseModel(
    private val versionTimestamp: String?,
    private val totalGroupCount: Long,
    private val groups: List<ServerGroupModel>
) {
    fun getVersionTimestamp(): String? = versionTimestamp

    fun getTotalGroupCount(): Long = totalGroupCount

    fun getGroups(): List<ServerGroupModel> = groups

    fun groupMap(): Map<Long, ServerGroupModel> = groups.associateBy { it.id }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val groups = JsonUtils.getArray(json, "groups")?.map { group ->
                val landscapes = JsonUtils.getArray(group, "landscapes")?.map {
                    ShowcaseLandscapeModel(
                        JsonUtils.getInt(it, "id", 0),
                        JsonUtils.getString(it, "name", ""),
                        if (JsonUtils.hasKey(it, "downloads")) JsonUtils.getLong(it, "downloads", 0) else null,
                        JsonUtils.getArray(it, "views")?.map { view -> view.jsonPrimitive.content } ?: listOf(),
                        JsonUtils.getBoolean(it, "isWithWater", false)
                    )
                }
                ServerGroupModel(
                    JsonUtils.getLong(group, "id", 0),
                    JsonUtils.getString(group, "name", ""),
                    JsonUtils.getBoolean(group, "isPremium", false),
                    landscapes?.toMutableList() ?: ArrayList()
                )
            } ?: listOf()
            return ServerShowcaseModel(
                JsonUtils.getString(json, "versionTimestamp"),
                JsonUtils.getLong(json, "totalGroupCount", 0),
                groups
            )
        }
    }
}
