/*
 * Sets up the model and the root fragment, then passes activity results, permission answers, new
 * intents, back presses and the menu key to the MainFragment in main_content. Configuration
 * changes go out through a signal instead. When the fragment there is not a MainFragment, each of
 * these falls back to the default handling or is dropped. Launches with the "_id" extra turn the
 * screen-wake window settings on, and they stay on until releaseScreenWake() is called.
 */
package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import activity.HostActivity;
import app.intent.IntentHandler;
import app.main.ConfigurationChangeEvent;
import app.main.MainFragment;
import device.DeviceInfo;
import rs.lib.mp.event.Signal;
import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.tv.TvFragment;

/**
 * The launcher activity: hosts the main fragment (the TV fragment on TV) in main_content
 * and hands it the activity's results, intents, configuration changes and back presses.
 */
public class MainActivity extends HostActivity {
    public final Signal<ConfigurationChangeEvent> onConfigurationChange = new Signal<>();
    /**
     * True from acquireScreenWake() until releaseScreenWake(); no other code here changes it.
     */
    private boolean screenWakeActive;
    /** A new intent for the running activity: an alarm wakes the screen, the main fragment takes it. */
    private final IntentHandler intentHandler = new IntentHandler() {
        @Override
        public void handleIntent(Intent intent) {
            if (intent.hasExtra("_id")) {
                acquireScreenWake();
            }
            // Looked up on every intent rather than kept, since the fragment can be replaced; with
            // none found the intent goes no further.
            MainFragment fragment = getMainFragment();
            if (fragment != null) {
                fragment.handleIntent(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, recreations included, so each one stores the app context again
        // and counts another activity session.
        YoModel.init(getApplicationContext());
        installPicasso();
        setContentView(R.layout.activity_main);
        // Covers cold starts; onNewIntent only sees intents delivered to an activity that is
        // already running.
        if (getIntent().hasExtra("_id")) {
            acquireScreenWake();
        }
        // On recreation the fragment manager restores the earlier fragment, and adding another
        // would put two in main_content.
        if (savedInstanceState == null) {
            Fragment fragment = DeviceInfo.isTv() ? new TvFragment() : new MainFragment();
            // commitNow adds the fragment before onCreate returns, so getMainFragment() can find
            // it from then on.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, fragment)
                    .commitNow();
        }
    }

    /** Library manifests are not merged here, so Picasso is built from the app context. */
    private void installPicasso() {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext()).build());
        } catch (IllegalStateException e) {
            // Already installed by an earlier activity.
        }
    }

    public MainFragment getMainFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Null before the fragment is added, or when the fragment there is not a MainFragment.
        return f instanceof MainFragment ? (MainFragment) f : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChange.dispatch(new ConfigurationChangeEvent(newConfig));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent() calls would still return the intent the activity
        // was launched with.
        setIntent(intent);
        intentHandler.handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** Permission answers go to the fragment, which asks at the activity's level. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        MainFragment fragment = getMainFragment();
        // A true result means the fragment handled the press; otherwise the default back handling
        // runs.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        MainFragment fragment = getMainFragment();
        // Only the menu key's release is taken, and returning true keeps it from the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && fragment != null) {
            fragment.openMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** An alarm launch turns the screen on, shows over the lock screen and keeps it on. */
    private void acquireScreenWake() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions get only the
        // keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        screenWakeActive = true;
    }

    public boolean isScreenWakeActive() {
        return screenWakeActive;
    }

    /**
     * Reverses each step of acquireScreenWake(); calling it with no wake active clears the same
     * settings and leaves the state false.
     */
    public void releaseScreenWake() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
        screenWakeActive = false;
    }
}
