package activity

import android.content.Intent

object DeepLinkChecker {
    /**
     * A deep link is a VIEW intent that carries data, or any intent naming a location.
     */
    @JvmStatic
    fun isDeepLink(intent: Intent): Boolean {
        // A VIEW intent without data still counts when it names a location.
        if (Intent.ACTION_VIEW == intent.action && intent.data != null) return true
        return intent.getStringExtra("locationId") != null
    }
}
