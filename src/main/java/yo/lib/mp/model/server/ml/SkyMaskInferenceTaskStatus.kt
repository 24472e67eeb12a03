package yo.lib.mp.model.server.ml

import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils

/**
 * The inference server's task: where to fetch its mask from.
 */
class InferenceTaskParams(val taskId: String, val fileId: String) {
    override fun toString(): String = "taskId=$taskId, fileId=$fileId"
}

/**
 * The inference server's answer while it still works on a photo: how long it expects to take, the
 * task's params, and a status ("failed" with an error code when it gave up).
 */
class SkyMaskInferenceTaskStatus(
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val status: String?,
    val errorCode: String?,
) {
    override fun toString(): String = "status=$status, errorCode=$errorCode, processingTime=$processingTime, $taskParams"

    companion object {
        /**
         * The server's JSON names no keys anywhere in the app, so the model's own property names are
         * read; null when the task params are missing.
         */
        fun parseJson(json: JsonElement?): SkyMaskInferenceTaskStatus? {
            if (json == null) return null
            val taskId = JsonUtils.getString(json, "taskParams/taskId") ?: return null
            val fileId = JsonUtils.getString(json, "taskParams/fileId") ?: return null
            return SkyMaskInferenceTaskStatus(
                JsonUtils.getLong(json, "processingTime", 0L),
                InferenceTaskParams(taskId, fileId),
                JsonUtils.getString(json, "status"),
                JsonUtils.getString(json, "errorCode"),
            )
        }
    }
}

/**
 * What one upload or download of the inference brought: the mask, or the task's status.
 */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    override fun toString(): String = "mask=${maskBytes?.size}, status=$taskStatus"
}
