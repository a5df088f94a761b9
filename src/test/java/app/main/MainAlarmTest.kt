/*
 * Exercises the alarm screen that the main activity shows when launched with an alarm instance
 * _id. It checks the notification, the dismiss and snooze buttons of the dialog, the state
 * broadcasts they send, the screen-wake timeout, the done broadcast, pausing, and the alarm list
 * provider. setUp inserts two instances into the app's instance provider and sets the system
 * screen-off timeout to 500 ms, which the wake checks rely on. ring() stores the run in a field,
 * so tearDown ends a run only when one was started; alarmList never starts one.
 */
package app.main

import alarm.AlarmInstance
import alarm.Alarms
import android.app.*
import android.content.*
import android.provider.Settings
import notification.AlarmNotifier
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import testing.AppRun
import yo.host.ui.alarm.AlarmListActivity

@RunWith(RobolectricTestRunner::class)
class MainAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        // The app's own alarm provider holds the instances that ring.
        instance(5, 7, 30, "Work")
        instance(6, 8, 0, "Gym")
        Settings.System.putLong(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 500)
    }

    private lateinit var run: AppRun

    /**
     * Rows are keyed by the explicit _id that the tests launch with; hour and minutes give the
     * "HH:MM label" text, so 7 and 30 give "07:30 Work".
     */
    private fun instance(id: Long, hour: Int, minutes: Int, label: String) =
        app.contentResolver.insert(AlarmInstance.CONTENT_URI, ContentValues().apply {
            put("_id", id); put("hour", hour); put("minutes", minutes); put("label", label); put("alarm_state", 5)
        })

    private fun ring(id: Long) = AppRun.start(Intent(Intent.ACTION_MAIN).putExtra("_id", id)).also { run = it }

    @After
    fun tearDown() {
        if (::run.isInitialized) run.end()
    }

    /**
     * Returns the latest dialog as an AlertDialog, or null when none is showing, which the tests
     * use to show that no prompt is up.
     */
    private fun prompt() = AppRun.dialog() as AlertDialog?

    private fun lastBroadcast() = shadowOf(app).broadcastIntents.last()

    @Test
    fun alarmRings() {
        ring(5)
        assertTrue(run.activity.isScreenWakeActive)
        assertEquals("07:30 Work", shadowOf(notifications.getNotification(AlarmNotifier.NOTIFICATION_ID)).contentText)
        // Negative means dismiss and positive below means snooze; each sends one broadcast for the
        // instance URI, and its state extra and category are read back from the last broadcast.
        prompt()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppRun.idle()
        assertEquals("content://yo.app.alarms/instances/5", lastBroadcast().dataString)
        assertEquals(7, lastBroadcast().getIntExtra("intent.extra.alarm.state", 0))
        assertTrue(lastBroadcast().hasCategory("DISMISS_MAIN_DIALOG"))
        assertNull(notifications.getNotification(AlarmNotifier.NOTIFICATION_ID))
        // Awake one more system timeout (from the launch) after a dismiss
        Thread.sleep(500)
        // The two advances bracket the 500 ms system timeout: the screen is still awake at 400 ms
        // and off by 600 ms.
        AppRun.advance(400)
        assertTrue(run.activity.isScreenWakeActive)
        AppRun.advance(200)
        assertFalse(run.activity.isScreenWakeActive)

        // A new intent with another _id reuses the running activity; snoozing that alarm sends
        // state 4 and finishes the activity.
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
        // The done broadcast alone clears the prompt, the notification and the screen wake.
        app.sendBroadcast(Intent("deskclock.ALARM_DONE").putExtra("reason", "timeout"))
        AppRun.idle()
        assertNull(prompt())
        assertNull(notifications.getNotification(AlarmNotifier.NOTIFICATION_ID))
        assertFalse(run.activity.isScreenWakeActive)
        // The count is taken here, so the final assert measures only what the next two intents and
        // the pause send.
        val sent = shadowOf(app).broadcastIntents.size

        // An id with no alarm data starts nothing
        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("_id", 99L))
        AppRun.idle()
        assertNull(prompt())

        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("_id", 5L))
        AppRun.idle()
        // Neither the unknown id 99 nor relaunching id 5 broadcasts anything; pausing with the
        // prompt up sends exactly one, the SNOOZE_PAUSE one.
        run.controller.pause()
        AppRun.idle()
        assertNull(prompt())
        assertTrue(lastBroadcast().hasCategory("SNOOZE_PAUSE"))
        assertEquals(sent + 1, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun alarmList() {
        // The alarm table is separate from the instance table, and a row inserted without enabled
        // is found by the enabled = 1 filter.
        val uri = app.contentResolver.insert(Alarms.CONTENT_URI, ContentValues().apply {
            put("hour", 6); put("minutes", 45); put("label", "Run")
        })!!
        assertEquals("06:45 Run", Alarms.getAlarms(app.contentResolver, "enabled = ?", "1").single().toString())
        // update returns the number of changed rows, here the single row at uri.
        assertEquals(1, app.contentResolver.update(uri, ContentValues().apply { put("enabled", 0) }, null, null))
        assertTrue(Alarms.getAlarms(app.contentResolver, "enabled = ?", "1").isEmpty())
        // The list still shows the alarm after it was disabled, so disabled alarms are listed as
        // well.
        val list = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get().listView
        assertEquals("06:45 Run", list.adapter.getItem(0).toString())
    }
}
