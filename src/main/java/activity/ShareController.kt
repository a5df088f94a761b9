package activity

import android.content.Intent
import app.YoWindow
import i18n.Localization
import yo.lib.mp.model.YoModel

/**
 * Shares the weather page of the window's main location through the system chooser.
 */
class ShareController(private val win: YoWindow) {
    fun share() {
        val id = win.getModel().getLocation().mainResolvedId
        var url = "http://" + YoModel.getRootDomain() + "/weather.php"
        // With no resolved main location id, the bare weather page is shared without location_id.
        if (id != null) url += "?location_id=$id"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        win.activity.startActivity(Intent.createChooser(intent, Localization.get("Share")))
    }
}
