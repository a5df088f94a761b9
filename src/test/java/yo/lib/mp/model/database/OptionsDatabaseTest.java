/*
 * Checks under Robolectric that options stored in options.db through the SQLDelight driver outlive
 * the connection that wrote them. Each test writes through one Database and reads back through a
 * fresh one from open(). The first test seeds raw values before AppRun.start(), reads them through
 * GeneralOptions, then writes through the option objects and checks the stored text by key. The
 * second test covers quoted names, overwrites and removal by null.
 */
package yo.lib.mp.model.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import db.Database;
import testing.AppRun;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OptionsDatabaseTest {
    /** A new connection to options.db, as the app opens it after a restart. */
    private static Database open() {
        return Database.Companion.newInstance(new SqlDelightDriverFactory().createDriver(Database.Companion.getSchema(), "options.db"));
    }

    @Test
    public void optionsDatabaseKeepsOptionsOverRestart() {
        // The values are written before AppRun.start(), so they are already in the file when the
        // app run reads its options.
        Database previousRun = open();
        previousRun.setOption("offer.sale.launch_delta", "7");
        previousRun.setOption("offer.radar.launch_delta", "seven");
        AppRun.start();
        assertEquals(7, GeneralOptions.INSTANCE.getOfferLaunchDelta("sale"));
        // The stored value "seven" is not a number, and the test expects 3 for radar rather than
        // an error.
        assertEquals(3, GeneralOptions.INSTANCE.getOfferLaunchDelta("radar"));
        // Each setter below must reach options.db, since nextRun reads only the file. For example,
        // setLastOfferVersionCode(42) is expected under app_update.last_offer_version_code as the
        // text "42".
        GeneralOptions.INSTANCE.setTutorialComplete(true);
        GeneralOptions.INSTANCE.setRateClickedGmt(1797123600000L);
        GeneralOptions.INSTANCE.getAppUpdate().setLastOfferVersionCode(42);
        DebugOptions.INSTANCE.setDebugMode(true);
        Database nextRun = open();
        assertEquals("true", nextRun.getOption("tutorial_complete"));
        assertEquals("1797123600000", nextRun.getOption("rate_clicked_gmt"));
        assertEquals("42", nextRun.getOption("app_update.last_offer_version_code"));
        assertEquals("true", nextRun.getOption("debug.debug_mode"));
        // One AppRun.start() is expected to leave a session count of 1.
        assertEquals("1", nextRun.getOption("activity_session_count"));
    }

    @Test
    public void valuesAreParametersNullRemoves() {
        Database db = open();
        // The name holds a quote, a double quote, a semicolon and SQL text. Both writes and the
        // read afterwards pass only if names and values reach SQLite as bound parameters and the
        // options table survives.
        String name = "it's\"; DROP TABLE options; --";
        db.setOption(name, "a");
        db.setOption(name, "b'c");
        db.setOption("other", "x");
        // Writing null removes the option, so it reads back null just like a name that was never
        // written.
        db.setOption("other", null);
        Database reopened = open();
        assertEquals("b'c", reopened.getOption(name));
        assertNull(reopened.getOption("other"));
        assertNull(reopened.getOption("missing"));
    }
}
