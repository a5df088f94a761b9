/*
 * Checks how DebugWeatherUtil moves the times in saved weather JSON so that debug weather looks
 * current. adjustCurrentDomStartTime shifts to a given epoch time in milliseconds.
 * adjustForecastDomStartTime shifts against Clock's fixed time and a UTC offset in hours. The
 * helpers parse JSON text and read the "value" field of a nested object. tearDown clears the fixed
 * clock so later tests see real time.
 */
package yo.lib.mp.model.debug;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import core.Clock;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class DebugWeatherTest {
    private static JsonObject json(String text) {
        return (JsonObject) JsonUtil.parse(text);
    }

    private static String value(JsonObject o, String key) {
        return JsonUtil.getString(JsonUtil.getObject(o, key), "value");
    }

    @After
    public void tearDown() {
        Clock.setFixedTime(null);
    }

    @Test
    public void debugWeatherShiftsToNow() {
        JsonObject current = DebugWeatherUtil.adjustCurrentDomStartTime(json("""
                {"observationTime": {"value": "2024-05-01T10:00:00Z"}, "downloadTime": "2024-05-01T10:05:00Z",
                 "updateTime": {"value": "2024-05-01T10:30:00Z"}, "temperature": {"value": "12"}}"""), 1797123600000L);
        // Every time moves by the same amount: 10:05 becomes 01:05 and 10:30 becomes 01:30, which
        // is the shift that takes observationTime 10:00 to the given time.
        assertEquals("2026-12-13T01:05:00Z", JsonUtil.getString(current, "downloadTime"));
        assertEquals("2026-12-13T01:30:00Z", value(current, "updateTime"));
        // Values that are not times, such as temperature, come through unchanged.
        assertEquals("12", value(current, "temperature"));

        Clock.setFixedTime(1797201000000L); // 2026-12-13 22:30 UTC, 01:30 next day at UTC+3
        // With a 3-hour offset, now falls on the local day after the UTC day. The data's first day
        // is moved to that local day, and each clock reading is kept as local time. For example,
        // 06:00Z becomes 06:00 at UTC+3, which is written as 03:00Z.
        JsonObject forecast = DebugWeatherUtil.adjustForecastDomStartTime(json("""
                {"downloadTime": "2024-05-01T05:00:00Z", "updateTime": {"value": "2024-05-01T05:10:00Z"},
                 "lastUpdateTime": {"value": "2024-05-01T04:00:00Z"}, "nextUpdateTime": {"value": "2024-05-01T08:00:00Z"},
                 "intervals": {"finish": "2024-05-02T12:00:00Z", "interval": [
                   {"start": "2024-05-01T06:00:00Z", "finish": "2024-05-01T09:00:00Z", "sky": "clear"},
                   {"start": "2024-05-01T09:00:00Z"},
                   {"start": "2024-05-02T06:00:00Z", "finish": "2024-05-02T12:00:00Z"}]}}"""), 3f);
        JsonObject intervals = JsonUtil.getObject(forecast, "intervals");
        List<JsonElement> list = JsonUtil.getArray(intervals, "interval");
        assertEquals(3, list.size());
        // Fields that are missing stay missing, so the second interval gains no finish or sky. The
        // third interval, on the data's second day, lands one local day after the first.
        String[][] expected = {{"2026-12-14T03:00:00Z", "2026-12-14T06:00:00Z", "clear"},
                {"2026-12-14T06:00:00Z", null, null}, {"2026-12-15T03:00:00Z", "2026-12-15T09:00:00Z", null}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], JsonUtil.getString(list.get(i), "start"));
            assertEquals(expected[i][1], JsonUtil.getString(list.get(i), "finish"));
            assertEquals(expected[i][2], JsonUtil.getString(list.get(i), "sky"));
        }
        assertEquals("2026-12-15T09:00:00Z", JsonUtil.getString(intervals, "finish"));
        // The top-level times follow the same rule: downloadTime 05:00 becomes 02:00Z, and
        // nextUpdateTime 08:00 becomes 05:00Z.
        assertEquals("2026-12-14T02:00:00Z", JsonUtil.getString(forecast, "downloadTime"));
        assertEquals("2026-12-14T02:10:00Z", value(forecast, "updateTime"));
        assertEquals("2026-12-14T01:00:00Z", value(forecast, "lastUpdateTime"));
        assertEquals("2026-12-14T05:00:00Z", value(forecast, "nextUpdateTime"));
    }

    @Test
    public void missingForecastPassesMissingIntervalsFail() {
        // A null forecast gives null. A forecast without an intervals object throws
        // IllegalStateException instead.
        assertNull(DebugWeatherUtil.adjustForecastDomStartTime(null, 0f));
        assertThrows(IllegalStateException.class, () -> DebugWeatherUtil.adjustForecastDomStartTime(
                json("{\"downloadTime\": \"2024-05-01T05:00:00Z\"}"), 0f));
    }
}
