/*
 * Checks the day length, sunrise and sunset texts that MomentModelUtil builds from the
 * SunRiseSetTime of the model's day. Zero times should read as absent, and a missing record should
 * throw.
 */
package yo.lib.mp.model.location.moment;

import org.junit.Before;
import org.junit.Test;

import time.SunRiseSetTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MomentTextsTest {
    private final MomentModel model = new MomentModel();
    private final SunRiseSetTime times = new SunRiseSetTime(1718944980000L, 1719004860000L); // 2024-06-21 04:43 and 21:21

    @Before
    public void setUp() {
        model.getDay().setSunRiseSetTime(times);
    }

    private void assertTexts(String dayLength, String sunrise, String sunset) {
        assertEquals(dayLength, MomentModelUtil.formatDayLength(model));
        assertEquals(sunrise, MomentModelUtil.formatSunrise(model));
        assertEquals(sunset, MomentModelUtil.formatSunset(model));
    }

    @Test
    public void momentTexts() {
        // 16:38 is 21:21 minus 04:43.
        assertTexts("Day Length 16:38", "Sunrise 04:43", "Sunset 21:21");
        // A zero sunrise reads as absent and takes the day length with it, while sunset still
        // shows.
        times.setSunrise(0);
        assertTexts("Day Length absent", "Sunrise absent", "Sunset 21:21");
    }

    @Test
    public void dayLengthWrapsMissingRecordFails() {
        times.setSunrise(1719007200000L); // 22:00
        times.setSunset(1719028800000L); // 04:00 next day
        // Sunset comes six hours after sunrise, past midnight, and gives 6:00. The hours of the
        // length carry no leading zero, unlike the clock times.
        assertTexts("Day Length 6:00", "Sunrise 22:00", "Sunset 04:00");
        times.setSunset(0);
        assertTexts("Day Length absent", "Sunrise 22:00", "Sunset absent");
        model.getDay().setSunRiseSetTime(null);
        // With no SunRiseSetTime at all, the formatter throws IllegalStateException rather than
        // writing absent.
        assertThrows(IllegalStateException.class, () -> MomentModelUtil.formatSunset(model));
    }
}
