/*
 * Holds one landscape group's id, the server model passed in, and a local model parsed from the
 * row's localJson. read sets all three and must run before serverModel is used, since it is
 * lateinit.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils
import app.storage.LandscapeGroup
import app.init.AppInitializer

class GroupModel {
  var groupId: Long = 0
  lateinit var serverModel: ServerGroupModel
  var localModel: LocalGroupModel = LocalGroupModel()

  fun read(
    serverModel: ServerGroupModel,
    entity: LandscapeGroup
  ) {
    AppInitializer.ensureInitialized()

    val jsonValue: JsonElement = JsonUtils.parse(entity.localJson)
    localModel = LocalGroupModel.fromJson(jsonValue)
    this.groupId = entity.groupId
    this.serverModel = serverModel
  }
}
