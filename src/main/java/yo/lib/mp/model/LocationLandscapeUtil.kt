package yo.lib.mp.model

import core.Logger
import yo.lib.mp.model.landscape.LandscapeInfoCollection

object LocationLandscapeUtil {
    /** Marks every new landscape as notified, after the new landscapes were shown for the location. */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        // locationId is only logged; every landscape is marked, whatever the location.
        Logger.info("LocationLandscapeUtil.markAllLandscapesNotified(), locationId=$locationId")
        for (info in LandscapeInfoCollection.getAll()) {
            // Only new infos not yet notified are written, with one apply() for each.
            if (info.isNew && !info.isNotified) {
                info.isNotified = true
                info.apply()
            }
        }
    }
}
