package intents

import android.content.Context
import android.content.Intent

object IntentUtils {
    /** True when some installed activity resolves [intent]. */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean {
        // Flags 0 means no MATCH_DEFAULT_ONLY filter, so activities outside the default category
        // count too.
        return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}
