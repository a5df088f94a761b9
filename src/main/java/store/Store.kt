/*
 * Opens the app's store listing by package name, falling back to the store's web page when nothing
 * handles the market scheme, and opens the store's subscription page.
 */
package store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the app's store pages. */
object Store {
    @JvmStatic
    fun pageUri(context: Context): Uri = Uri.parse("market://details?id=" + context.packageName)

    @JvmStatic
    fun open(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW, pageUri(activity))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Reached when no activity resolves the market URI; the web address lets a browser
            // show the same listing.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }

    @JvmStatic
    fun openSubscription(context: Context, newTask: Boolean) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
