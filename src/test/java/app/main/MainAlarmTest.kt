package app.main

import alarm.AlarmInstance
import android.app.*
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import notification.AlarmNotifier
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import testing.AppRun

@RunWith(RobolectricTestRunner::class)
class MainAlarmTest {
    class AlarmData : ContentProvider() {
        private val rows = mapOf(5L to arrayOf<Any>(5L, 7, 30, "Work", 5), 6L to arrayOf<Any>(6L, 8, 0, "Gym", 5))
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(AlarmInstance.COLUMNS).also { c ->
                if (uri.pathSegments[0] == "instances") rows[uri.lastPathSegment!!.toLong()]?.let { c.addRow(it) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(AlarmData::class.java, AlarmInstance.AUTHORITY)
        Settings.System.putLong(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 500)
    }

    private lateinit var run: AppRun

    private fun ring(id: Long) = AppRun.start(Intent(Intent.ACTION_MAIN).putExtra("_id", id)).also { run = it }

    @After
    fun tearDown() = run.end()

    private fun prompt() = AppRun.dialog() as AlertDialog?

    private fun lastBroadcast() = shadowOf(app).broadcastIntents.last()

    @Test
    fun alarmRings() {
        ring(5)
        assertTrue(run.activity.isScreenWakeActive)
        assertEquals("07:30 Work", shadowOf(notifications.getNotification(AlarmNotifier.NOTIFICATION_ID)).contentText)
        prompt()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppRun.idle()
        assertEquals("content://yo.app.alarms/instances/5", lastBroadcast().dataString)
        assertEquals(7, lastBroadcast().getIntExtra("intent.extra.alarm.state", 0))
        assertTrue(lastBroadcast().hasCategory("DISMISS_MAIN_DIALOG"))
        assertNull(notifications.getNotification(AlarmNotifier.NOTIFICATION_ID))
        // Awake one more system timeout (from the launch) after a dismiss
        Thread.sleep(500)
        AppRun.advance(400)
        assertTrue(run.activity.isScreenWakeActive)
        AppRun.advance(200)
        assertFalse(run.activity.isScreenWakeActive)

        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("_id", 6L))
        AppRun.idle()
        prompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertEquals(4, lastBroadcast().getIntExtra("intent.extra.alarm.state", 0))
        assertTrue(lastBroadcast().hasCategory("SNOOZE_MAIN_DIALOG"))
        assertTrue(run.activity.isFinishing)
    }

    @Test
    fun doneBroadcastAndPause() {
        ring(6)
        app.sendBroadcast(Intent("deskclock.ALARM_DONE").putExtra("reason", "timeout"))
        AppRun.idle()
        assertNull(prompt())
        assertNull(notifications.getNotification(AlarmNotifier.NOTIFICATION_ID))
        assertFalse(run.activity.isScreenWakeActive)
        val sent = shadowOf(app).broadcastIntents.size

        // An id with no alarm data starts nothing
        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("_id", 99L))
        AppRun.idle()
        assertNull(prompt())

        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("_id", 5L))
        AppRun.idle()
        run.controller.pause()
        AppRun.idle()
        assertNull(prompt())
        assertTrue(lastBroadcast().hasCategory("SNOOZE_PAUSE"))
        assertEquals(sent + 1, shadowOf(app).broadcastIntents.size)
    }
}
