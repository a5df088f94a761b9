/*
 * Holds landscape depth settings read from JSON. Each field falls back to a companion constant
 * that is passed to JsonUtil.getFloat. Values change only through readJson.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class DepthInfo {
    /**
     * Near depth, in meters.
     */
    var nearMeters: Float = NEAR_METERS
        private set

    /**
     * Far depth, in meters.
     */
    var farMeters: Float = FAR_METERS
        private set

    /**
     * Horizon depth, in meters.
     */
    var horizonMeters: Float = HORIZON_METERS
        private set

    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set

    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Each call sets all five fields, so a key missing from a later JSON reverts that field to its
     * default rather than keeping the earlier value.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS)
        farMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS)
        horizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    /**
     * These defaults serve both as the initial field values and as readJson fallbacks.
     */
    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
