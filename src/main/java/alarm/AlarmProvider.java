/*
 * Serves both alarm tables through one URI matcher. Each request is mapped to a table, and for row
 * URIs it is narrowed by an extra _id condition taken from the last path segment. SQLiteOpenHelper
 * opens the database on the first query, insert or update, and changes notify observers of the
 * request URI. Unknown URIs throw IllegalArgumentException, and deletes always throw.
 */
package alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's alarm data, read by {@link Alarms} (/alarms) and {@link AlarmInstance} (/instances):
 * one SQLite table each; rows are queried all, by selection or by id, inserted and updated.
 */
public class AlarmProvider extends ContentProvider {
    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    private static final int INSTANCES = 3;
    private static final int INSTANCE_ID = 4;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AlarmInstance.AUTHORITY, "alarms", ALARMS);
        // The # wildcard matches only numeric segments, so alarms/5 gives ALARM_ID while
        // alarms/abc gives no match and is rejected by match().
        matcher.addURI(AlarmInstance.AUTHORITY, "alarms/#", ALARM_ID);
        matcher.addURI(AlarmInstance.AUTHORITY, "instances", INSTANCES);
        matcher.addURI(AlarmInstance.AUTHORITY, "instances/#", INSTANCE_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // At version 1 with an empty onUpgrade, the tables are created once, when the database
        // file is first made, and are left as they are afterwards.
        helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Rows inserted without enabled or alarm_state get 1 and 0 from these column
                // defaults.
                db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, "
                        + "minutes INTEGER NOT NULL, enabled INTEGER NOT NULL DEFAULT 1, label TEXT)");
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, "
                        + "minutes INTEGER NOT NULL, label TEXT, alarm_state INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        // Every code other than the two alarms codes maps to instances; this holds only because
        // match() has already rejected NO_MATCH.
        return match == ALARMS || match == ALARM_ID ? "alarms" : "instances";
    }

    private static boolean byId(int match) {
        return match == ALARM_ID || match == INSTANCE_ID;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (byId(match)) {
            // For alarms/7 with selection "enabled = 1", the selection becomes (enabled = 1) AND
            // (_id = ?) and "7" is appended as the last argument, so it fills that final
            // placeholder.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        Cursor cursor = helper.getReadableDatabase().query(table(match), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registering the request URI lets whoever holds the cursor hear later notifyChange calls
        // on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (byId(match)) {
            throw new IllegalArgumentException("Insert into a row URI " + uri);
        }
        // insertOrThrow raises an SQLException on failure instead of returning -1, so the returned
        // URI carries a real row id.
        long id = helper.getWritableDatabase().insertOrThrow(table(match), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (byId(match)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        int count = helper.getWritableDatabase().update(table(match), values, selection, selectionArgs);
        // Observers are notified only when at least one row changed, so an update that matches
        // nothing stays silent.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Alarms are not deleted here");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
