package permission

import android.app.AlarmManager
import android.content.Context
import android.os.Build

object Permissions {
    /** Exact alarms need the user's permission from Android 12 on; earlier they are always allowed. */
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }
}
