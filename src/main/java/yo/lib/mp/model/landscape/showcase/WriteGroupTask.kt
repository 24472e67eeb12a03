package yo.lib.mp.model.landscape.showcase

import app.database.DbProvider
import rs.core.task.ReloadTask
import rs.core.thread.ThreadController
import util.json.JsonUtils

/**
 * Writes one group's local state (landscape_group.local_json) of the repository's showcase. The
 * row is keyed by group id, so the write replaces the group's row. The JSON is taken when the
 * task is made, so later edits of the group don't reach this write.
 */
class WriteGroupTask(
    group: GroupModel,
    private val host: LandscapeShowcaseRepository,
    scope: ThreadController
) : ReloadTask(scope) {
    private val groupId = group.groupId
    private val localJson = JsonUtils.stringify(group.localModel.toJson())

    override fun doRun() {
        DbProvider.database().showcaseQueries.insert(groupId, host.showcaseModel.id, "", localJson)
    }
}
