/*
 * Queries the alarm provider's alarms table and turns each row into an Alarm, reading columns by
 * position in the order of COLUMNS. The list keeps the cursor's row order, since no sort order is
 * passed.
 */
package alarm;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Reads the alarms the user has set from the alarm content provider. */
public class Alarms {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmInstance.AUTHORITY + "/alarms");
    private static final String[] COLUMNS = {"_id", "hour", "minutes", "enabled", "label"};

    public static class Alarm {
        public long id;
        public int hour;
        public int minutes;
        public boolean enabled;
        public String label;

        @Override
        public String toString() {
            // Hour and minutes are zero-padded to two digits, so 7 and 5 give 07:05. A non-empty
            // label follows after one space.
            return String.format("%02d:%02d", hour, minutes) + (label == null || label.isEmpty() ? "" : " " + label);
        }
    }

    /** Alarms matching the selection; empty when no provider is installed. */
    public static List<Alarm> getAlarms(ContentResolver resolver, String selection, String... selectionArgs) {
        List<Alarm> result = new ArrayList<>();
        // Arguments are dropped when the selection is null, so a call without a selection returns
        // every alarm whatever arguments it passes.
        Cursor cursor = resolver.query(CONTENT_URI, COLUMNS, selection, selection == null ? null : selectionArgs, null);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm();
                alarm.id = cursor.getLong(0);
                alarm.hour = cursor.getInt(1);
                alarm.minutes = cursor.getInt(2);
                alarm.enabled = cursor.getInt(3) != 0;
                alarm.label = cursor.getString(4);
                result.add(alarm);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
