package inference

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Identifies a task on the inference server, as given in its status replies.
 */
data class TaskParams(val taskId: String) {
    companion object {
        /** Reads `{"taskId": "..."}`; null when the id is missing. */
        fun fromJson(json: JsonElement?): TaskParams? {
            // A non-object, a missing key or a JSON null id all give null. A number id is taken as
            // its text.
            val id = ((json as? JsonObject)?.get("taskId") as? JsonPrimitive)?.contentOrNull ?: return null
            return TaskParams(id)
        }
    }
}
