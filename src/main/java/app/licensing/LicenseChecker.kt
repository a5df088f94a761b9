/*
 * Connects the host Licensing interface to the licensing service helper library. checkLicense
 * builds a new helper from the context and public key and sends its results through an adapter to
 * the host callback. showPaywall reuses that stored helper, so it needs an earlier checkLicense
 * call and no dispose since then. dispose releases the helper and clears it.
 */
package app.licensing

import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import core.Logger
import com.google.licensingservicehelper.LicensingServiceCallback
import com.google.licensingservicehelper.LicensingServiceHelper
import host.Licensing

class LicenseChecker : Licensing {
    private var licensingHelper: LicensingServiceHelper? = null

    override fun showPaywall(pendingIntent: PendingIntent) {
        try {
            // Throws IllegalStateException if checkLicense was never called or dispose has run,
            // because the helper is then null.
            checkNotNull(licensingHelper).showPaywall(pendingIntent)
        } catch (e: IntentSender.SendIntentException) {
            Logger.error("Error launching paywall")
        }
    }

    override fun checkLicense(
        context: Context,
        publicKey: String,
        callback: Licensing.Callback,
    ) {
        licensingHelper = LicensingServiceHelper(context, publicKey)
        try {
            licensingHelper?.checkLicense(LicenseCallbackAdapter(callback))
        } catch (e: SecurityException) {
            callback.onError("SecurityException")
        }
    }

    override fun dispose() {
        licensingHelper?.onDestroy()
        licensingHelper = null
    }

    private class LicenseCallbackAdapter(private val callback: Licensing.Callback) : LicensingServiceCallback {
        override fun allow(payload: String) {
            callback.onAllow()
            // The payload is only logged after the callback has been told to allow access.
            Logger.info(String.format("Google, allow access\nPayload: %s", payload))
        }

        override fun dontAllow(pendingIntent: PendingIntent) {
            callback.onDontAllow(pendingIntent)
        }

        override fun applicationError(message: String) {
            callback.onError(message)
        }
    }
}
