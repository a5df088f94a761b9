package util

import org.json.JSONObject

/** org.json helpers. A missing key or a null value gives null. */
object JsonUtil {
    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? {
        if (json == null || !json.has(key) || json.isNull(key)) return null
        // Non-string values come back through toString, e.g. 5 gives "5".
        return json.get(key).toString()
    }
}
