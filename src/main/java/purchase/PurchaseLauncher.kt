package purchase

import android.app.Activity
import app.menu.IntentFactory

/** Opens the full-version offer screen. */
object PurchaseLauncher {
    const val REQUEST_CODE = 0x16

    @JvmStatic
    fun openSale(activity: Activity, reminder: Boolean) {
        val intent = IntentFactory.createFullVersionIntent(activity, 0, true, reminder)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    @JvmStatic
    fun openPurchase(activity: Activity, pageIndex: Int, requestCode: Int) {
        val intent = IntentFactory.createFullVersionIntent(activity, pageIndex, false, false)
        activity.startActivityForResult(intent, requestCode)
    }
}
