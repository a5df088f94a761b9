package inference

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A status reply of the inference server: the task is not done yet, so wait waitMillis and ask
 * again with params; state "failed" means the inference failed with errorMessage.
 */
class InferenceTaskStatus(
    val waitMillis: Long,
    val params: TaskParams?,
    val state: String?,
    val errorMessage: String?,
) {
    override fun toString(): String {
        return "InferenceTaskStatus(state=$state, waitMillis=$waitMillis, params=$params, errorMessage=$errorMessage)"
    }

    companion object {
        /**
         * Reads `{"state": "...", "waitMillis": 1000, "params": {"taskId": "..."}, "errorMessage": "..."}`;
         * null when the element is not an object.
         */
        fun fromJson(json: JsonElement?): InferenceTaskStatus? {
            // Anything but an object, including null, gives null rather than a status.
            val obj = json as? JsonObject ?: return null
            // A missing or non-numeric waitMillis reads as 0, which means no wait.
            val waitMillis = (obj["waitMillis"] as? JsonPrimitive)?.longOrNull ?: 0L
            // A JSON null gives null, and so does an object or array, through the cast.
            val state = (obj["state"] as? JsonPrimitive)?.contentOrNull
            val errorMessage = (obj["errorMessage"] as? JsonPrimitive)?.contentOrNull
            // Params that are missing or lack a taskId give null params, not a failed parse.
            return InferenceTaskStatus(waitMillis, TaskParams.fromJson(obj["params"]), state, errorMessage)
        }
    }
}
