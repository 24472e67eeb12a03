package yo.lib.mp.model.landscape.showcase

/**
 * The showcase as the server describes it: its version time, the total number of groups and the
 * groups it holds. The server's JSON keys are named nowhere in the code, so there is no fromJson.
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
}
