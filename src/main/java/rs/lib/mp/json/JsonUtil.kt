package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull

/** Reading and writing JSON trees (kotlinx.serialization). A missing key or wrong type gives null. */
object JsonUtil {
    /** The parsed tree, or null when [text] is not JSON. */
    @JvmStatic
    fun parse(text: String): JsonElement? = try {
        Json.parseToJsonElement(text)
    } catch (e: Exception) {
        null
    }

    private fun child(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? {
        val p = child(json, key) as? JsonPrimitive ?: return null
        return if (p is JsonNull) null else p.content
    }

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = child(json, key) as? JsonObject

    @JvmStatic
    fun getArray(json: JsonElement?, key: String): JsonArray? = child(json, key) as? JsonArray

    @JvmStatic
    fun getFloat(json: JsonElement?, key: String, default: Float): Float {
        val p = child(json, key) as? JsonPrimitive ?: return default
        return p.floatOrNull ?: default
    }

    /** Puts a string value; null removes the key. */
    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement) {
        map[key] = value
    }
}
