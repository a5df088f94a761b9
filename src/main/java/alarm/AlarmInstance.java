/*
 * Maps one row of the provider's instances table to public fields and builds that row's URI by
 * appending its id to the table URI. load() queries a single row by id and reads its columns by
 * position, in the order of COLUMNS.
 */
package alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

/** One scheduled ringing of an alarm, as stored by the alarm content provider. */
public class AlarmInstance {
    public static final String AUTHORITY = "yo.app.alarms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");
    public static final String[] COLUMNS = {"_id", "hour", "minutes", "label", "alarm_state"};

    public long id;
    public int hour;
    public int minutes;
    public String label;
    public int alarmState;

    public AlarmInstance(long id) {
        this.id = id;
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /** The instance with this id, or null when the provider is absent or has no such row. */
    public static AlarmInstance load(ContentResolver resolver, long id) {
        // A negative id returns null at once, so the provider is never queried for it.
        if (id < 0) {
            return null;
        }
        Cursor cursor = resolver.query(ContentUris.withAppendedId(CONTENT_URI, id), COLUMNS, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor means no row has this id; the finally block still closes the cursor
            // on that path.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Indexes 0 to 4 follow COLUMNS, so reordering that array changes which field each
            // value lands in.
            AlarmInstance instance = new AlarmInstance(cursor.getLong(0));
            instance.hour = cursor.getInt(1);
            instance.minutes = cursor.getInt(2);
            instance.label = cursor.getString(3);
            instance.alarmState = cursor.getInt(4);
            return instance;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String toString() {
        return "AlarmInstance(id=" + id + ", " + hour + ":" + minutes + ", state=" + alarmState + ")";
    }
}
