/*
 * Checks AngleConverter's degree-to-radian conversion and JulianDate, whose day value is a
 * modified Julian day: Unix days plus 40587. For example, 946728000000 ms is 10957.5 days and
 * reads as 51544.5. Sidereal times are compared modulo 2π, and the second test checks when the
 * cached day is recomputed.
 */
package time;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JulianDateTest {
    private static final AngleConverter ANGLE = AngleConverter.INSTANCE;

    private static void assertAngle(double expected, double actual) {
        // IEEEremainder maps the difference into [-π, π], so angles a whole turn apart compare
        // equal.
        assertEquals(0, Math.IEEEremainder(actual - expected, 2 * Math.PI), 1e-6);
    }

    @Test
    public void julianDateAndAngleConverter() {
        assertEquals(Math.PI, ANGLE.toRadians(180), 1e-15);
        assertEquals(-Math.PI / 2, ANGLE.toRadians(-90), 1e-15);
        JulianDate jd = new JulianDate(946728000000L); // 2000-01-01 12:00 UTC, J2000.0
        assertEquals(51544.5, jd.getJulianDay(), 1e-9);
        assertAngle(ANGLE.toRadians(280.46061837), JulianDate.MathHelper.siderealTime(jd.getJulianDay()));
        jd.setTime(545080860000L); // 1987-04-10 19:21 UTC: GMST 8h34m57.0896s
        assertEquals(46895.80625, jd.getJulianDay(), 1e-9);
        assertAngle((8 * 3600 + 34 * 60 + 57.0896) / 86400 * 2 * Math.PI, JulianDate.MathHelper.siderealTime(jd.getJulianDay()));
        jd.setTime(1709251199000L); // 2024-02-29 23:59:59 UTC
        assertEquals(60370 - 1 / 86400.0, jd.getJulianDay(), 1e-9);
    }

    @Test
    public void cacheKeptWithinSecondDayFieldsReadOnDayChange() {
        long t = 946728000000L;
        JulianDate jd = new JulianDate(t);
        double day = jd.getJulianDay();
        // The offset is in days, so +1 adds 1.0. The change stays hidden while the time stays
        // within the same second, and shows after invalidate or when the second changes.
        jd.setOffset(jd.getOffset() + 1);
        assertEquals(day, jd.getJulianDay(), 0);
        jd.setTime(t + 999);
        assertEquals(day, jd.getJulianDay(), 0);
        jd.invalidate();
        assertEquals(day + 1, jd.getJulianDay(), 1e-9);
        jd.setTime(t + 1000);
        assertEquals(day + 1 + 1 / 86400.0, jd.getJulianDay(), 1e-9);
        // After a full day the result is day + 1, the elapsed day alone, so the raised offset no
        // longer shows.
        jd.setTime(t + 86400000L);
        assertEquals(day + 1, jd.getJulianDay(), 1e-9);
        // A zero time gives exactly 0.
        assertEquals(0, new JulianDate(0).getJulianDay(), 0);
    }
}
