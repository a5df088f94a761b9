/*
 * Maps string icon ids to drawable resource ids through a fixed table.
 */
package app.main

import yo.app.R

object IconResolver {
    private val ICONS = hashMapOf(
            "ic_location_city_grey" to R.drawable.ic_location_city_grey_24dp,
            "ic_landscape_gray" to R.drawable.ic_landscape_gray600_24dp,
            "ic_cloud_queue_grey" to R.drawable.ic_cloud_queue_grey_24dp,
            "ic_map_grey" to R.drawable.ic_map_grey600_24dp,
            "ic_radar_grey" to R.drawable.ic_radar_grey600_24dp,
            "ic_settings" to R.drawable.ic_settings_vector_grey600_24dp,
            "ic_share" to R.drawable.ic_share_grey600_24dp,
            "ic_now_wallpaper" to R.drawable.ic_now_wallpaper_grey600_24dp,
            "ic_heart" to R.drawable.ic_heart_outline_grey600_24dp,
            "ic_ambulance" to R.drawable.ic_ambulance,
            "ic_yowindow_circle" to R.drawable.ic_yowindow_circle_icon,
            "ic_yowindow" to R.drawable.ic_yowindow_24,
            "fillwords" to R.drawable.fillwords_72x72
    )

    fun getIconRes(id: String): Int {
        // An id that is not in the table makes checkNotNull throw IllegalStateException instead of
        // returning a resource id.
        return checkNotNull(ICONS[id])
    }
}
