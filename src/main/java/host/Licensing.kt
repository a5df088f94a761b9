/*
 * Declares a licence check: checkLicense answers through Callback, and a denial's PendingIntent
 * can go to showPaywall.
 */
package host

import android.app.PendingIntent
import android.content.Context

/** A store licence check. */
interface Licensing {
    fun showPaywall(pendingIntent: PendingIntent)
    fun checkLicense(context: Context, publicKey: String, callback: Callback)
    fun dispose()

    interface Callback {
        fun onAllow()
        fun onDontAllow(pendingIntent: PendingIntent)
        fun onError(message: String)
    }
}
