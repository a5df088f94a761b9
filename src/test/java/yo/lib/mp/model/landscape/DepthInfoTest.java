/*
 * Checks that DepthInfo.readJson sets each depth from JSON and resets to its default any key that
 * is absent or not a number. The test reuses one instance across three reads.
 */
package yo.lib.mp.model.landscape;

import org.junit.Test;

import rs.lib.mp.json.JsonUtil;

import static org.junit.Assert.assertEquals;

public class DepthInfoTest {
    private final DepthInfo info = new DepthInfo();

    private void assertDepths(float near, float far, float horizon, float startDepth, float shiftX) {
        assertEquals(near, info.getNearMeters(), 0);
        assertEquals(far, info.getFarMeters(), 0);
        assertEquals(horizon, info.getHorizonMeters(), 0);
        assertEquals(startDepth, info.getHorizonStartDepth(), 0);
        assertEquals(shiftX, info.getHorizonGraphShiftX(), 0);
    }

    @Test
    public void depthInfoReadsJsonWithDefaults() {
        info.readJson(JsonUtil.parse("{\"nearMeters\": 200, \"farMeters\": \"far\", \"horizonMeters\": 12.5, \"horizonGraphShiftX\": -40}"));
        // farMeters "far" is not a number, so it takes 1500. horizonStartDepth is absent and takes
        // 1.
        assertDepths(200f, 1500f, 12.5f, 1f, -40f);
        info.readJson(JsonUtil.parse("{\"horizonStartDepth\": 0.5}"));
        // The keys missing here fall back to 300, 0 and 5000 rather than keeping 200, 12.5 and -40
        // from the previous read.
        assertDepths(300f, 1500f, 0f, 0.5f, 5000f);
        info.readJson(JsonUtil.parse("[1, 2]"));
        // A JSON array instead of an object resets all five fields, including horizonStartDepth
        // back to 1.
        assertDepths(300f, 1500f, 0f, 1f, 5000f);
    }
}
