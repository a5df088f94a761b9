/*
 * Presents a ringing alarm inside the main activity. handleAlarmIntent and handleAlarmInstance
 * require a loaded model, register a receiver for the "deskclock.ALARM_DONE" broadcast, and load
 * the AlarmInstance. They then show its notification on the UI thread and open the alarm prompt on
 * the GL thread. A prompt result snoozes or dismisses the alarm by broadcasting a state change
 * built by AlarmStateManager. ALARM_DONE or pauseAlarm clears the instance and closes the prompt.
 * After a dismiss, a wake timer keeps the screen awake until the screen-off timeout, counted from
 * launch, has passed. A non-null alarmInstance marks an alarm in progress.
 */
package app.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import alarm.AlarmInstance;

import app.view.main.AndroidHostWindow;

import check.Checks;

import core.BuildFlags;
import core.ErrorReporter;

import java.util.concurrent.TimeUnit;

import core.Logger;

import yo.lib.mp.model.YoModel;

import notification.AlarmNotifier;

import prompt.AlarmPrompt;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import core.ThreadManager;

import time.CountdownTimer;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class MainAlarmController {
    private final MainFragment controller;

    public MainAlarmController(MainFragment controller) {
        this.controller = controller;
        notifier = new AlarmNotifier(controller.getActivity());
        // System screen-off timeout in milliseconds; -1 is the default returned when the setting
        // is absent, replaced by one minute.
        timeoutMillis = Settings.System.getLong(getMainActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if(timeoutMillis == -1) {
            timeoutMillis = TimeUnit.MINUTES.toMillis(1);
        }
    }

    private void log(String message, Object... args) {
        Logger.log("MainAlarmController::" + message, args);
    }

    /**
     * Safe to call repeatedly: the null check makes a second call a no-op.
     */
    private void unregisterReceiver() {
        if (alarmReceiver == null) {
            return;
        }
        log("unRegisterReceiver");
        controller.getActivity().unregisterReceiver(alarmReceiver);
        alarmReceiver = null;
    }

    /**
     * At most one receiver is registered at a time; a second call is ignored while one exists.
     */
    private void registerReceiver() {
        if (alarmReceiver != null) {
            return;
        }
        log("registerReceiver");
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
                    onAlarmDone(intent);
                }
            }
        };
        Activity activity = controller.requireActivity();
        IntentFilter intentFilter = new IntentFilter("deskclock.ALARM_DONE");
        // From SDK 33 a receiver must say whether other apps may reach it; this one is internal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(alarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(alarmReceiver, intentFilter);
    }

    /**
     * The receiver is dropped even when no alarm is running. Clearing alarmInstance before the
     * prompt closes makes handleResult ignore any result that arrives afterwards.
     */
    private void onAlarmDone(Intent intent) {
        String reason = intent.getStringExtra("reason");
        log("onAlarmDone: %s", reason);
        unregisterReceiver();
        if (this.alarmInstance == null) {
            log("onAlarmDone: NO current alarm running!");
            return;
        }
        this.alarmInstance = null;
        getWin().getThreadController().post(() -> finishPrompt());
        notifier.hide();
        if (getMainActivity().isScreenWakeActive()) {
            getMainActivity().releaseScreenWake();
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) controller.getActivity();
    }

    private AndroidHostWindow getWin() {
        return controller.getWin();
    }

    /**
     * Snoozes with the reason "PAUSE", so the broadcast reason becomes "SNOOZE_PAUSE"; with no
     * alarm only the timer and receiver are dropped.
     */
    public void pauseAlarm() {
        stopWakeTimer();
        unregisterReceiver();
        if(this.alarmInstance != null) {
            snoozeAlarm("PAUSE");
            getWin().getThreadController().post(() -> finishPrompt());
        }
    }

    /**
     * Runs on the GL thread via post; the disposed check stops it from touching the screen after
     * teardown.
     */
    private void finishPrompt() {
        if (controller.isDisposed()) {
            return;
        }
        AlarmPrompt prompt = getWin().getScreen().getController().getAlarmPrompt();
        if (prompt.isOpen()) {
            prompt.close();
        }
    }

    public boolean isAlarmServiceRunning() {
        return AlarmService.isRunning();
    }

    /**
     * Removes itself on each finish, so one open of the prompt yields one result; handling moves
     * to the UI thread.
     */
    private final EventListener<Object> promptListener = new EventListener<Object>() {

        private void handleResult(int r) {
            if (controller.isDisposed()) {
                return;
            }
            // The alarm may already be cleared by ALARM_DONE or pause, in which case the result is
            // dropped.
            if(alarmInstance == null) {
                return;
            }
            // Snooze also finishes the activity; any result other than snooze or dismiss leaves the
            // alarm as is.
            if (r == AlarmPrompt.RESULT_SNOOZE) {
                snoozeAlarm("MAIN_DIALOG");
                // Only snooze closes the activity; dismiss keeps it open while the wake timer
                // runs.
                getMainActivity().finish();

            } else if (r == AlarmPrompt.RESULT_DISMISS) {
                dismissAlarm("MAIN_DIALOG");
            }
        }

        @Override
        public void onEvent(Object o) {
            AlarmPrompt prompt = getWin().getScreen().getController().getAlarmPrompt();
            prompt.onFinish.remove(promptListener);
            int result = prompt.result;
            log("onAlarmPromptFinish: result=%d", result);
            getMainActivity().runOnUiThread(() -> handleResult(result));
        }
    };

    private AlarmInstance alarmInstance;
    private CountdownTimer wakeTimer;
    private AlarmNotifier notifier;
    /**
     * Overwritten in the constructor, whose body runs after field initializers, by the system
     * timeout or one minute.
     */
    private long timeoutMillis = 10000L;
    private BroadcastReceiver alarmReceiver;

    /**
     * Replaces any running timer; the log shows whole seconds, e.g. 90500 ms logs 90.
     */
    private void startWakeTimer(long timeoutMillis) {
        log("startWakeTimer: %d sec", timeoutMillis/1000L);
        stopWakeTimer();
        wakeTimer = new CountdownTimer(timeoutMillis, 1);
        wakeTimer.onTick.add(wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if(wakeTimer == null) {
            return;
        }
        log("stopWakeTimer");
        wakeTimer.stop();
        wakeTimer.onTick.remove(wakeTimerListener);
        wakeTimer = null;
    }

    /**
     * On a tick the timer stops, and if screen wake is still active elapsed time since launch is
     * compared with the timeout: e.g. timeout 60000 and elapsed 45000 restart the timer for 15000,
     * elapsed 60000 or more releases the wake.
     */
    private EventListener wakeTimerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Ticks arriving after stopWakeTimer are ignored.
            if (wakeTimer == null) {
                return;
            }
            log("onWakeTimerTick::onEvent");
            stopWakeTimer();
            if(!getMainActivity().isScreenWakeActive()) {
                return;
            }
            long elapsed = System.currentTimeMillis() - controller.getLaunchTimestamp();
            if(elapsed >= timeoutMillis) {
                getMainActivity().releaseScreenWake();
                return;
            }
            startWakeTimer(timeoutMillis - elapsed);
        }
    };

    /**
     * The listener is added before open so the finish event cannot be missed.
     */
    private void showPrompt() {
        if (controller.isDisposed()) {
            return;
        }
        AlarmPrompt prompt = getWin().getScreen().getController().getAlarmPrompt();
        prompt.onFinish.add(promptListener);
        prompt.open();
    }

    private void showAlarm()
    {
        notifier.show(alarmInstance);
    }

    /**
     * The receiver is registered before loading, so it stays registered even when no instance is
     * found for the id. Without a ready GL thread the error is reported and only the notification
     * is shown.
     */
    private void handleAlarmStart(long alarmInstanceId)
    {
        registerReceiver();
        alarmInstance = AlarmInstance.load(getMainActivity().getContentResolver(), alarmInstanceId);
        log("handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        if (alarmInstance == null) {
            return;
        }
        Checks.notNull(getWin().getThreadController(), "GL thread controller is null");
        getMainActivity().runOnUiThread(() -> showAlarm());
        if (!getWin().isGlThreadReady()) {
            ErrorReporter.Default.report(new IllegalStateException("GL thread is not ready yet"));
            return;
        }
        getWin().getThreadController().post(() -> showPrompt());
    }

    /**
     * Must run on the ThreadManager thread. The intent is built from alarmInstance before it is
     * cleared; the reason is prefixed "SNOOZE_", and screen wake is released at once.
     */
    private void snoozeAlarm(String dismissArgument) {
        log("snoozeAlarm: %s", dismissArgument);
        ThreadManager.check();
        notifier.hide();
        if(getMainActivity().isScreenWakeActive()) {
            getMainActivity().releaseScreenWake();
        }
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + dismissArgument, alarmInstance, AlarmStateManager.SNOOZE_STATE);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    /**
     * Unlike snooze, screen wake is kept and the wake timer starts for the full timeout, so the
     * screen stays on for a while after dismissing.
     */
    private void dismissAlarm(String string)
    {
        log("dismissAlarm()");
        ThreadManager.check();
        notifier.hide();
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_" + string, alarmInstance, AlarmStateManager.DISMISSED_STATE);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        if(getMainActivity().isScreenWakeActive()) {
            startWakeTimer(timeoutMillis);
        }
    }

    /**
     * Only releases screen wake; the alarm itself is left unchanged.
     */
    public void closeActivity() {
        if(getMainActivity().isScreenWakeActive()) {
            getMainActivity().releaseScreenWake();
        }
    }

    /**
     * No state change is broadcast here, so a pending alarm is neither snoozed nor dismissed by
     * disposal.
     */
    public void dispose() {
        if (BuildFlags.isDebug()) {
            log("dispose");
        }
        notifier.hide();
        notifier.dispose();
        stopWakeTimer();
        unregisterReceiver();
    }

    /**
     * Throws IllegalStateException unless the model is loaded.
     */
    public void handleAlarmInstance(AlarmInstance alarmInstance) {
        if (!YoModel.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        this.handleAlarmStart(alarmInstance.id);
    }

    public void handleAlarmIntent(Intent intent) {
        if (!YoModel.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        // Intents without "_id" are ignored, so the -1 default below is never used.
        if (!intent.hasExtra("_id")) {
            log("handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }
        this.handleAlarmStart(intent.getLongExtra("_id", -1L));
    }
}
