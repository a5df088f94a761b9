package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import activity.HostActivity;
import app.main.ConfigurationChangeEvent;
import app.main.MainFragment;
import device.DeviceInfo;
import rs.lib.mp.event.Signal;
import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.tv.TvFragment;

/**
 * The launcher activity: hosts the main fragment (the TV fragment on TV) in fragment_container
 * and hands it the activity's results, intents, configuration changes and back presses.
 */
public class MainActivity extends HostActivity {
    public final Signal<ConfigurationChangeEvent> onConfigurationChange = new Signal<>();
    private boolean screenWakeActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YoModel.init(getApplicationContext());
        installPicasso();
        setContentView(createContentView());
        if (getIntent().hasExtra("_id")) {
            acquireScreenWake();
        }
        if (savedInstanceState == null) {
            Fragment fragment = DeviceInfo.isTv() ? new TvFragment() : new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commitNow();
        }
    }

    /** coordinatorLayout (Snackbar host) > main_content (popup anchor) > fragment_container. */
    private ViewGroup createContentView() {
        CoordinatorLayout coordinator = new CoordinatorLayout(this);
        coordinator.setId(R.id.coordinatorLayout);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.main_content);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        content.addView(container, new FrameLayout.LayoutParams(-1, -1));
        coordinator.addView(content, new CoordinatorLayout.LayoutParams(-1, -1));
        return coordinator;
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
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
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
        setIntent(intent);
        if (intent.hasExtra("_id")) {
            acquireScreenWake();
        }
        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.handleIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        MainFragment fragment = getMainFragment();
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** An alarm launch turns the screen on, shows over the lock screen and keeps it on. */
    private void acquireScreenWake() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        screenWakeActive = true;
    }

    public boolean isScreenWakeActive() {
        return screenWakeActive;
    }

    public void releaseScreenWake() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
        screenWakeActive = false;
    }
}
