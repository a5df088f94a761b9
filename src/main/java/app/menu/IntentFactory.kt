/*
 * Builds action-based intents for the full version offer and the landscape picker, passing their
 * options as extras rather than naming a target class.
 */
package app.menu

import android.content.Context
import android.content.Intent
import res.R

object IntentFactory {
    /**
     * Intent for full version offer
     */
    @JvmStatic
    fun createFullVersionIntent(context: Context, pageIndex: Int, saleMode: Boolean, reminder: Boolean): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // Exactly one screen category is added, chosen by the large_screen resource, so intent
        // resolution can select a different handler per screen size.
        if (context.resources.getBoolean(R.bool.large_screen)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun createLandscapePickerIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        // The id is stored under the resolvedLocationId key, and selection mode is always set to
        // true.
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
