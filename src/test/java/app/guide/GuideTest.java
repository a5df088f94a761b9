/*
 * Runs the main activity under Robolectric and checks the onboarding guides started by the
 * window's guide controller. The tests cover which guide is chosen on launch for a given state,
 * when a timed guide shows its dialog, what its buttons start or change, which Analytics lines are
 * logged, and how guides queue, pause and dispose. quiet() puts stored state where, with no other
 * setup, the egg hunt guide is the one that starts, and each test then sets up only the guide it
 * checks. Helpers find dialog views by text, drain started intents, search Analytics log lines and
 * touch the GL surface.
 */
package app.guide;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import app.view.main.AndroidHostWindow;
import onboarding.Guide;
import testing.AppRun;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.Options;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private AppRun run;
    private AndroidHostWindow win;
    private AndroidGuideController tm;
    private Context context;

    @Before
    public void quiet() {
        context = RuntimeEnvironment.getApplication();
        // Home id h1 gets a stored LocationInfo below, so no location search guide is started;
        // initialLocationSearchGuide clears the id to get one.
        YoModel.getLocationManager().setFixedHomeId("h1");
        GeneralOptions o = GeneralOptions.INSTANCE;
        o.setTutorialComplete(true);
        o.setTutorialSwipeDownComplete(true);
        o.setNextOfferLaunchCount(PhotoLandscapeGuide.OFFER_NAME, -1);
        o.markFeatureSeen("unlimitedRadar");
        Options.INSTANCE.setBoolean("egg_hunt.welcome_seen", false);
        o.getAlarmNotificationDisabledGuide().setTimestamp(0);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        LocationInfoCollection.put(new LocationInfo("h1"));
    }

    private void start() {
        run = AppRun.start();
        win = run.activity.getMainFragment().getWin();
        tm = win.getGuideController();
    }

    /** Two alarms in the app's own alarm provider, one of them enabled. */
    private void alarms() {
        // Each row holds the hour, minutes, enabled flag and label, inserted through the content
        // resolver.
        for (Object[] row : new Object[][]{{7, 30, 1, "work"}, {9, 0, 0, ""}}) {
            ContentValues values = new ContentValues();
            values.put("hour", (Integer) row[0]);
            values.put("minutes", (Integer) row[1]);
            values.put("enabled", (Integer) row[2]);
            values.put("label", (String) row[3]);
            context.getContentResolver().insert(alarm.Alarms.CONTENT_URI, values);
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; returns null
     * when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Clicks the view with that text, failing if it is missing or has no click listener, then
     * idles so the click's effect runs.
     */
    private static void click(Dialog d, String text) {
        assertTrue(find(d.getWindow().getDecorView(), text).performClick());
        AppRun.idle();
    }

    private static String texts(Dialog d) {
        return AppRun.texts(d.getWindow().getDecorView()).toString();
    }

    /**
     * Drains every intent the activity started into action:extras lines, so each call sees only
     * intents started since the last one.
     */
    private String started() {
        StringBuilder out = new StringBuilder();
        for (Intent i; (i = shadowOf(run.activity).getNextStartedActivity()) != null; ) out.append(i.getAction()).append(':').append(i.getExtras()).append('\n');
        return out.toString();
    }

    /**
     * True if any line logged under the Analytics tag contains the text.
     */
    private boolean analytics(String text) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains(text));
    }

    private void touch() {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        win.getGlView().getSurfaceView().dispatchTouchEvent(e);
    }

    @Test
    public void timedGuideLaunchTiming() {
        start();
        TimedGuide g = (TimedGuide) tm.getCurrentGuide();
        assertTrue(g instanceof EggHuntGuide);
        // Other tests find the dialog 5 s after start. Here a touch at 4 s keeps it hidden 4 s
        // later, and 8 s spent paused do not bring it on. It launches within 5 s of resuming.
        AppRun.advance(4000);
        touch();
        AppRun.advance(4000);
        assertFalse(g.isLaunched());
        run.controller.pause();
        AppRun.advance(8000);
        assertFalse(g.isLaunched());
        run.controller.resume();
        AppRun.advance(5000);
        assertTrue(g.isLaunched());
        assertNotNull(AppRun.dialog());
    }

    @Test
    public void eggHuntGuide() {
        start();
        Guide g = tm.getCurrentGuide();
        AppRun.advance(5000);
        Dialog d = AppRun.dialog();
        // Showing the welcome logs an Analytics event and sets the globe's welcomeSeen flag.
        assertTrue(texts(d), texts(d).contains("Easter egg hunt"));
        assertTrue(texts(d).contains("Try to find 15 eggs"));
        assertNotNull(((android.widget.ImageView) d.findViewById(yo.app.R.id.image)).getDrawable());
        assertTrue(analytics("eggHunt {action=welcome}"));
        assertTrue(win.getGlView().getRenderer().getGlobe().getEggHunt().getWelcomeSeen());
        // Start finishes the guide without cancelling it and disposes it. With the welcome now
        // seen, the next start has no current guide.
        click(d, "Start");
        assertFalse(d.isShowing());
        assertTrue(g.isFinished() && !g.isCancelled() && g.isDisposed());
        assertNull(tm.getCurrentGuide());
        run.end();
        start();
        assertNull(tm.getCurrentGuide());
    }

    @Test
    public void alarmClockGuide() {
        // Stored alarms plus disabled notifications select the alarm clock guide. Its dialog
        // stamps a timestamp, after which shouldShowAlarmGuide is false, and its positive button
        // opens the app notification settings.
        alarms();
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        start();
        Guide g = tm.getCurrentGuide();
        assertTrue(g instanceof AlarmClockGuide);
        AppRun.advance(5000);
        AlertDialog d = (AlertDialog) AppRun.dialog();
        assertTrue(texts(d), texts(d).contains("Alarm Clock is not able to ring. Please, enable \"Alarm Clock\" notification"));
        assertTrue(GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().getTimestamp() > 0);
        assertFalse(AlarmClockGuide.Companion.shouldShowAlarmGuide(context));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(started().contains(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        assertTrue(g.isFinished());
    }

    @Test
    public void exactAlarmGuide() {
        // Alarms with exact alarms not allowed select the exact alarm guide, whose dialog is
        // already showing right after start. Its positive button requests the exact-alarm setting.
        alarms();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        start();
        Guide g = tm.getCurrentGuide();
        assertTrue(g instanceof ExactAlarmGuide);
        AlertDialog d = (AlertDialog) AppRun.dialog();
        assertTrue(texts(d), texts(d).contains("Allow the app to set exact alarms"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(started().contains(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
        assertTrue(g.isFinished());
    }

    @Test
    public void initialLocationSearchGuide() {
        // Without a home id, the search guide opens the locations screen at start. Apply alone
        // leaves it running; once a home id is set and applied it finishes, and the egg hunt guide
        // follows.
        YoModel.getLocationManager().setFixedHomeId(null);
        start();
        Guide g = tm.getCurrentGuide();
        assertTrue(g instanceof InitialLocationSearchGuide);
        assertTrue(started().contains("yo.lib.mp.ui.ACTION_LOCATIONS"));
        YoModel.getLocationManager().apply();
        assertTrue(g.isRunning());
        YoModel.getLocationManager().setFixedHomeId("h2");
        YoModel.getLocationManager().apply();
        AppRun.idle();
        assertTrue(g.isFinished());
        assertTrue(tm.getCurrentGuide() instanceof EggHuntGuide);
    }

    /**
     * Stores a landscape with the given trial day count. Id l.x gets no manifest, so it has no
     * name and shows as ? in a dialog.
     */
    private LandscapeInfo landscape(String id, int trialDays) {
        LandscapeInfo info = new LandscapeInfo(id);
        info.setManifest(id.equals("l.x") ? null : new LandscapeManifest("Ocean", yo.app.R.drawable.egg_hunt_512));
        info.setTrialDaysCounter(trialDays);
        LandscapeInfoCollection.put(info);
        return info;
    }

    @Test
    public void landscapeDiscoveryGuide() {
        // An offer count of 0 makes the photo landscape guide the one on this start.
        GeneralOptions.INSTANCE.setNextOfferLaunchCount(PhotoLandscapeGuide.OFFER_NAME, 0);
        start();
        Guide photo = tm.getCurrentGuide();
        AppRun.advance(5000);
        click(AppRun.dialog(), "Add");
        View decor = run.activity.getWindow().getDecorView();
        ((View) find(decor, "Add your photo to YoWindow").getParent()).performClick();
        AppRun.idle();
        String s = started();
        assertTrue(s, s.contains("ACTION_PICK_LANDSCAPE") && s.contains("extra_gallery_and_camera_buttons_discovery=true"));
        assertTrue(analytics("landscape_discovery_guide_open_landscape"));
        assertTrue(photo.isRunning());
        run.activity.getMainFragment().onActivityResult(11, -1, new Intent().putExtra("extra_gallery_and_camera_buttons_discovery", false));
        AppRun.idle();
        assertTrue(photo.isFinished());
        assertTrue(tm.getCurrentGuide() instanceof EggHuntGuide);
    }

    @Test
    public void landscapeDiscoveryTimeoutDismisses() {
        GeneralOptions.INSTANCE.setNextOfferLaunchCount(PhotoLandscapeGuide.OFFER_NAME, 0);
        start();
        Guide photo = tm.getCurrentGuide();
        AppRun.advance(5000);
        click(AppRun.dialog(), "Add");
        View decor = run.activity.getWindow().getDecorView();
        // Left alone, the Skip overlay is gone after 10 s and the guide finishes without opening
        // the picker.
        assertNotNull(find(decor, "Skip"));
        AppRun.advance(10000);
        assertNull(find(decor, "Skip"));
        assertTrue(photo.isFinished());
        assertFalse(started().contains("PICK_LANDSCAPE"));
    }

    @Test
    public void landscapeTrialGuide() {
        // Ocean, with 3 trial days, becomes home's landscape. Requesting its trial cancels the egg
        // hunt guide and shows a trial dialog, and the unlock button starts an intent with
        // screen=0 in its extras.
        landscape("l.ocean", 3);
        LocationInfoCollection.get("h1").setLandscapeId("l.ocean");
        start();
        Guide egg = tm.getCurrentGuide();
        assertTrue(win.getGlView().getMainView().getController().requestLandscapeTrial("l.ocean", false));
        assertTrue(egg.isCancelled());
        Guide g = tm.getCurrentGuide();
        Dialog d = AppRun.dialog();
        assertTrue(texts(d), texts(d).contains("\"Ocean\" landscape is a part of Full Version. However, you can try it now."));
        assertTrue(texts(d).contains("Try for 3 days"));
        click(d, "Unlock landscape");
        assertTrue(started().contains("screen=0"));
        assertTrue(g.isFinished());

        // Zero trial days with a rewarded trial bring up the trial-over dialog. After either
        // button, a fresh LandscapeInfo for l.ocean reports no rewarded trial, and the guide is
        // finished.
        LandscapeInfo over = landscape("l.ocean", 0);
        for (String button : new String[]{"Try for 3 days", "Select a landscape"}) {
            over.setRewardedTrial(true);
            over.apply();
            win.getGlView().getMainView().getController().requestLandscapeTrial("l.ocean", false);
            g = tm.getCurrentGuide();
            d = AppRun.dialog();
            assertTrue(texts(d), texts(d).contains("Landscape trial period is over"));
            click(d, button);
            if (button.startsWith("Select")) {
                run.activity.getMainFragment().onActivityResult(11, -1, new Intent().putExtra("selectedLandscapeId", "l.x"));
                AppRun.idle();
            }
            assertFalse(new LandscapeInfo("l.ocean").isRewardedTrial());
            assertTrue(g.isFinished());
        }
        assertEquals("com.yowindow.village", LocationInfoCollection.get("h1").getLandscapeId());

        // A rewarded trial with days left shows the unlocked message, with ? for the nameless l.x.
        // Dismissing it finishes the guide.
        landscape("l.x", 2).setRewardedTrial(true);
        win.getGlView().getMainView().getController().requestLandscapeTrial("l.x", false);
        g = tm.getCurrentGuide();
        d = AppRun.dialog();
        assertTrue(texts(d), texts(d).contains("Landscape \"?\" unlocked."));
        d.dismiss();
        AppRun.idle();
        assertTrue(g.isFinished());
    }

    @Test
    public void radarPromoController() {
        // An unseen unlimited radar makes the promo the current guide. Next marks it seen, logs it
        // and hands over to the radar button guide.
        Options.INSTANCE.setBoolean("feature_seen.unlimitedRadar", false);
        start();
        Guide g = tm.getCurrentGuide();
        assertTrue(g instanceof RadarPromoController);
        AppRun.advance(5000);
        Dialog d = AppRun.dialog();
        assertTrue(texts(d), texts(d).contains("See where rain and clouds are moving. No limits!"));
        assertNotNull(((android.widget.ImageView) d.findViewById(yo.app.R.id.image)).getDrawable());
        click(d, "Next");
        assertTrue(g.isFinished());
        assertTrue(GeneralOptions.INSTANCE.wasFeatureSeen("unlimitedRadar"));
        assertTrue(analytics("unlimited_radar_seen"));
        assertTrue(tm.getCurrentGuide() instanceof RadarButtonGuide);
        assertTrue(analytics("radar_button_guide_launch"));
    }

    @Test
    public void newLandscapeOfferGuide() {
        // A landscape flagged new is offered with its name, a New landscape label and an Open
        // button. Open sets it as home's landscape, marks it seen and logs the offer with its id.
        landscape("l.ocean", 0).setNew(true);
        start();
        Guide g = tm.getCurrentGuide();
        assertTrue(g instanceof NewLandscapeOfferGuide);
        AppRun.advance(5000);
        Dialog d = AppRun.dialog();
        assertTrue(texts(d), texts(d).contains("[Ocean, New landscape, Open]"));
        click(d, "Open");
        assertEquals("l.ocean", LocationInfoCollection.get("h1").getLandscapeId());
        assertTrue(g.isFinished() && !g.isCancelled());
        assertTrue(GeneralOptions.INSTANCE.wasFeatureSeen("l.ocean"));
        assertTrue(analytics("new_landscape_offered {featureId=l.ocean}"));
        // Seen once, it is not offered again
        run.end();
        start();
        assertFalse(tm.getCurrentGuide() instanceof NewLandscapeOfferGuide);
    }

    @Test
    public void offerWaitsForItsSession() {
        // An offer count two past the current session count leaves the egg hunt guide on this
        // start and brings the photo guide on the next one.
        GeneralOptions.INSTANCE.setNextOfferLaunchCount(PhotoLandscapeGuide.OFFER_NAME, GeneralSettings.INSTANCE.getActivitySessionCount() + 2);
        start();
        assertTrue(tm.getCurrentGuide() instanceof EggHuntGuide);
        run.end();
        start();
        assertTrue(tm.getCurrentGuide() instanceof PhotoLandscapeGuide);
    }

    @Test
    public void alarmGuideCondition() {
        // shouldShowAlarmGuide needs notifications off and a stored alarm. It is false for a
        // timestamp an hour old and true again at 25 hours. Once notifications are on, it answers
        // false and resets the timestamp to 0.
        GeneralOptions.GuideOptions o = GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide();
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(AlarmClockGuide.Companion.shouldShowAlarmGuide(context));
        alarms();
        assertTrue(AlarmClockGuide.Companion.shouldShowAlarmGuide(context));
        o.setTimestamp(System.currentTimeMillis() - 3600_000L);
        assertFalse(AlarmClockGuide.Companion.shouldShowAlarmGuide(context));
        o.setTimestamp(System.currentTimeMillis() - 25 * 3600_000L);
        assertTrue(AlarmClockGuide.Companion.shouldShowAlarmGuide(context));
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertFalse(AlarmClockGuide.Companion.shouldShowAlarmGuide(context));
        assertEquals(0L, o.getTimestamp());
    }

    @Test
    public void controllerRunsOneGuideAtATime() {
        // Only one guide runs at a time. An added guide waits unstarted, and starting the running
        // one again throws IllegalStateException. Cancel after finish leaves it uncancelled, and
        // the queued guide runs once idle follows. Destroying the activity cancels the running
        // guide and disposes the one still queued.
        start();
        Guide egg = tm.getCurrentGuide();
        ExactAlarmGuide queued = new ExactAlarmGuide(tm);
        tm.addGuide(queued);
        assertFalse(queued.isStarted());
        try {
            egg.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        run.controller.pause();
        assertTrue(egg.isPaused());
        run.controller.resume();
        egg.finish();
        egg.cancel();
        assertTrue(egg.isFinished() && !egg.isCancelled() && egg.isDisposed());
        AppRun.idle();
        assertSame(queued, tm.getCurrentGuide());
        assertTrue(queued.isRunning() && AppRun.dialog() == null);
        EggHuntGuide last = new EggHuntGuide(tm);
        tm.addGuide(last);
        run.controller.pause().stop().destroy();
        assertTrue(queued.isCancelled() && queued.isDisposed() && last.isDisposed());
    }
}
