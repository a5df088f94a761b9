package device

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import yo.lib.mp.model.YoModel

/** The kind of device the app runs on, read from the app context's configuration. */
object DeviceInfo {
    private val configuration: Configuration
        get() = YoModel.getContext().resources.configuration

    @JvmStatic
    fun isTv(): Boolean {
        // If the service is missing, the result is null, which counts as not a TV.
        val uiModeManager = YoModel.getContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** A screen at least 600 dp wide on its shortest side. */
    @JvmStatic
    fun isTablet(): Boolean = !isTv() && configuration.smallestScreenWidthDp >= 600

    /**
     * Phone is whatever is neither a TV nor a tablet, so the three kinds never overlap.
     */
    @JvmStatic
    fun isPhone(): Boolean = !isTv() && !isTablet()

    @JvmStatic
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Needed when starting an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Throws ActivityNotFoundException when no installed app handles the URL.
        YoModel.getContext().startActivity(intent)
    }
}
