package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import alarm.AlarmInstance;
import i18n.Localization;

/** Shows the ringing alarm as a notification, one at a time. */
public class AlarmNotifier {
    public static final int NOTIFICATION_ID = 1001;
    private Context context;
    private AlarmInstance shown;

    public AlarmNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public void show(AlarmInstance instance) {
        if (context == null || instance == null) {
            return;
        }
        NotificationHelper.ensureChannel(context, NotificationHelper.ALARMS_CHANNEL, Localization.get("Alarm Clock"));
        String text = String.format("%02d:%02d", instance.hour, instance.minutes);
        if (instance.label != null && !instance.label.isEmpty()) {
            text += " " + instance.label;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.ALARMS_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(Localization.get("Alarm Clock"))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
            shown = instance;
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted: the prompt on the main screen still shows the alarm.
            shown = null;
        }
    }

    public AlarmInstance getShown() {
        return shown;
    }

    public void hide() {
        if (context == null || shown == null) {
            return;
        }
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        shown = null;
    }

    public void dispose() {
        hide();
        context = null;
    }
}
