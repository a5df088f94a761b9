package yo.alarm.lib;

import android.content.Context;
import android.content.Intent;

import alarm.AlarmInstance;

/** Builds the broadcasts that move an alarm instance to a new state. */
public class AlarmStateManager {
    public static final String CHANGE_STATE_ACTION = "deskclock.CHANGE_STATE";
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    /**
     * State codes carried in ALARM_STATE_EXTRA.
     */
    public static final int SNOOZE_STATE = 4;
    public static final int DISMISSED_STATE = 7;

    /** The tag goes in as a category, so two intents for one instance stay distinct. */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        Intent intent = new Intent(CHANGE_STATE_ACTION);
        // Limits the broadcast to this app's package.
        intent.setPackage(context.getPackageName());
        // The instance's content URI in the data tells the receiver which alarm instance to
        // change.
        intent.setData(instance.getContentUri());
        intent.addCategory(tag);
        intent.putExtra(ALARM_STATE_EXTRA, state);
        return intent;
    }
}
