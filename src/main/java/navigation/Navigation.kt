package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Intents that open a screen of the app. The main activity reads the screen and the source (the
 * place the request came from) from the extras.
 */
object Navigation {
    const val SCREEN_SUBSCRIPTION = 0
    const val EXTRA_SCREEN = "screen"
    const val EXTRA_SOURCE = "source"
    private const val MAIN_ACTIVITY = "yo.activity.MainActivity"

    private fun screenIntent(context: Context, screen: Int, source: Int): Intent {
        return Intent()
            .setClassName(context, MAIN_ACTIVITY)
            .putExtra(EXTRA_SCREEN, screen)
            .putExtra(EXTRA_SOURCE, source)
    }

    @JvmStatic
    fun openScreen(activity: Activity, screen: Int, source: Int) {
        activity.startActivity(screenIntent(activity, screen, source))
    }

    @JvmStatic
    fun subscriptionIntent(context: Context, source: Int): Intent {
        return screenIntent(context, SCREEN_SUBSCRIPTION, source)
    }
}
