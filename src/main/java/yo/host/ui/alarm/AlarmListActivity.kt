/*
 * Shows the user's alarms as a plain list in a ListView built in code. The list is read again from
 * the content resolver on every resume, so changes made elsewhere show when the user returns. Each
 * row shows the alarm object's toString text.
 */
package yo.host.ui.alarm

import alarm.Alarms
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import i18n.Localization

/**
 * The list of the user's alarms, read from the alarm provider.
 */
class AlarmListActivity : AppCompatActivity() {
    lateinit var listView: ListView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localization.get("Alarm Clock")
        listView = ListView(this)
        setContentView(listView)
    }

    override fun onResume() {
        super.onResume()
        val alarms = Alarms.getAlarms(contentResolver, null)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, alarms)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, AlarmListActivity::class.java)
            // With CLEAR_TOP, an instance already in the task is brought forward and the
            // activities above it are closed.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }
    }
}
