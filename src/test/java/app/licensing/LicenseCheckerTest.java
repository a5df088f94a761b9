/*
 * Tests LicenseChecker against Robolectric's shadow application. The shared callback records every
 * outcome in results, in order, and keeps the PendingIntent of each refusal in paywalls so it can
 * be passed back to showPaywall. One test covers refusals, opening the paywall and disposal; the
 * other shows that a bind failure reaches the callback as an error message.
 */
package app.licensing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import host.Licensing;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final List<String> results = new ArrayList<>();
    private final List<PendingIntent> paywalls = new ArrayList<>();
    private final Licensing.Callback callback = new Licensing.Callback() {
        @Override public void onAllow() { results.add("allow"); }
        @Override public void onDontAllow(PendingIntent pendingIntent) { results.add("dontAllow"); paywalls.add(pendingIntent); }
        @Override public void onError(String message) { results.add("error: " + message); }
    };
    private Application app;
    private ShadowApplication shadowApp;
    /**
     * JUnit creates a new test object per test, so each test has its own checker and result lists.
     */
    private final LicenseChecker checker = new LicenseChecker();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    @Test
    public void licenseCheckRefuses() {
        PendingIntent early = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A PendingIntent that did not come from a refusal is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> checker.showPaywall(early));
        // Two checks started back to back each produce their own refusal once the looper runs.
        checker.checkLicense(app, "key-1", callback);
        checker.checkLicense(app, "key-2", callback);
        AppRun.idle();
        assertEquals(List.of("dontAllow", "dontAllow"), results);
        // The second refusal's paywall opens the store details view for this package.
        checker.showPaywall(paywalls.get(1));
        Intent store = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Disposing before the third check completes stops its callback, so results stays at two.
        // Disposing twice unbinds exactly one service connection.
        checker.checkLicense(app, "key-3", callback);
        checker.dispose();
        checker.dispose();
        AppRun.idle();
        assertEquals(2, results.size());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        // After disposal even a paywall from an earlier refusal is rejected.
        assertThrows(IllegalStateException.class, () -> checker.showPaywall(paywalls.get(0)));
    }

    @Test
    public void bindFailuresReachCallbackAsErrors() {
        // A service that cannot be bound gives a fixed message. A SecurityException thrown by
        // bindService is reported by its simple class name.
        shadowApp.declareActionUnbindable("com.android.vending.licensing.ILicensingService");
        checker.checkLicense(app, "key", callback);
        shadowApp.setThrowInBindService(new SecurityException("no permission"));
        checker.checkLicense(app, "key", callback);
        AppRun.idle();
        assertEquals(List.of("error: Could not bind to the licensing service", "error: SecurityException"), results);
    }
}
