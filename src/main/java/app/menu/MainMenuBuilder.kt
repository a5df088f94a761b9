/*
 * Builds the ordered list of main menu entries from build flags, debug options, remote config,
 * store, location and license state. buildItems clears items and refills it, so each call yields a
 * fresh list. locationInfo must be assigned before the first build, or reading the lateinit
 * property throws. setMode stores the orientation and rebuilds at once, while setCanSetWallpaper
 * only takes effect on the next buildItems call.
 */
package app.menu

import android.content.res.Configuration
import base.BaseBuilder
import core.BuildFlags as Features
import device.DeviceInfo
import i18n.Localization
import util.Randoms
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

class MainMenuBuilder : BaseBuilder() {

    companion object {
    }

    val items: MutableList<MenuItem> = ArrayList()
    lateinit var locationInfo: LocationInfo
    private var canSetWallpaper = false
    private var mode = Configuration.ORIENTATION_PORTRAIT

    fun setMode(mode: Int) {
        // The new mode is stored before the items are rebuilt, so the Locations item follows it.
        this.mode = mode
        buildItems()
    }

    fun setCanSetWallpaper(value: Boolean) {
        canSetWallpaper = value
    }

    fun buildItems() {
        items.clear()
        if (Features.testMode || DebugOptions.isDebugMode) {
            val item = MenuItem(101, null, "Test")
            item.emoji = "\uD83D\uDE80" // rocket
            items.add(item)
        }
        // This uses the same condition as the Test item, so Test and Debug always appear together,
        // with Test first.
        if (DebugOptions.isDebugMode || Features.testMode) {
            val item = MenuItem(102, null, "Debug")
            item.emoji = "\uD83C\uDF5E" // bread
            items.add(item)
        }
        if (Features.extraFeatures) {
            if (Features.storeShots) {
                items.add(MenuItem(14, null, Localization.translate("Store shots")))
            }
            if (Features.videoCapture) {
                items.add(MenuItem(15, null, Localization.translate("Video capture")))
            }
        }
        // Locations appears only on tablets in landscape mode, so portrait mode or a phone omits
        // it.
        if (mode == Configuration.ORIENTATION_LANDSCAPE && DeviceInfo.isTablet()) {
            val item = MenuItem(21, "ic_location_city_grey", Localization.translate("Locations"))
            items.add(item)
        }
        if (YoModel.remoteConfig.getBoolean("show_landscape_menu_item")) {
            items.add(MenuItem(17, "ic_landscape_gray", Localization.translate("Landscape")))
        }
        items.add(MenuItem(20, "ic_cloud_queue_grey", Localization.translate("Weather")))
        val isUsa = locationInfo.isUsa
        val forecaRadarEnabled = YoModel.remoteConfig.getBoolean("foreca_radar_enabled")
        // Radar is on when the remote flag is set and otherwise only for US locations; the Amazon
        // store turns it off in every case. For example, flag off and a non-US location gives no
        // entry.
        var radarEnabled = if (forecaRadarEnabled) true else isUsa
        if (YoModel.store == Store.AMAZON) {
            radarEnabled = false
        }
        var radarLabel = Localization.translate("Map")
        val radarIcon: String
        // The label and icon are chosen apart from enabling: a US location or a listed country
        // gets "Radar" with the radar icon, and any other gets "Map".
        if (isUsa || LocationConstants.isForecaRadarCountry(locationInfo.countryId)) {
            radarLabel = Localization.translate("Radar")
            radarIcon = "ic_radar_grey"
        } else {
            radarIcon = "ic_map_grey"
        }
        if (radarEnabled) {
            items.add(MenuItem(12, radarIcon, radarLabel))
        }
        val showMoreLabel = Localization.translate("Options")
        items.add(
            MenuItem(
                1,
                "ic_settings",
                if (showMoreLabel == "Options") "Settings" else showMoreLabel
            )
        )
        items.add(MenuItem.separator())
        items.add(MenuItem(2, "ic_share", Localization.translate("Share")))
        if (canSetWallpaper) {
            items.add(MenuItem(5, "ic_now_wallpaper", Localization.translate("Set As Wallpaper")))
        }
        // The Rate item needs store linking to be allowed, and then either a pending rate
        // requirement or an unexpired rate click.
        if (!YoModel.avoidStoreLinking && (GeneralOptions.isRateRequired || !GeneralOptions.isRateClickedExpired)) {
            items.add(MenuItem(10, "ic_heart", Localization.translate("Rate YoWindow")))
        }
        items.add(MenuItem(11, "ic_ambulance", Localization.translate("Problem?")))
        val licenseManager = YoModel.licenseManager
        // The upgrade item is offered only to free, non-trial users who cannot unlock for people,
        // and never while store shots or video capture are enabled.
        if (licenseManager.isFree && (!licenseManager.isTrial) && (!YoModel.licenseManager.canUnlockForPeople) && (!Features.storeShots) && (!Features.videoCapture)) {
            val labels = arrayOf<String>("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
            val key = labels[Randoms.randomIndex(labels)]
            val label = Localization.translate(key)
            val item = MenuItem(18, (2), "ic_yowindow_circle", label)

            // key keeps the untranslated wording picked at random, so the chosen variant can still
            // be identified after translation.
            item.key = key
            var remoteConfig = YoModel.remoteConfig
            val discount = remoteConfig.discountPercent
            // In sale mode, for users who have not tried the introductory subscription, the random
            // label is replaced by the discount text and the item gets its own colors and
            // highlight.
            if ((YoModel.licenseManager.isSaleMode) && (!YoModel.billingModel.hasUserTriedIntroductorySubscription)) {
                item.label = Localization.translateWithArgs("Sale! {0}% off", "" + discount)
                item.backgroundColor = 0xff2fa900
                item.textColor = 0xffffffff
                item.highlighted = true
            }
            items.add(item)
        }
        val notificationText = YoModel.remoteConfig.getString("overflow_notification_text")
        if (("" != notificationText) && (notificationText != null)) {
            // The remote flag is inverted. When it is false, the item counts as an ad: it is shown
            // only to free users and has kind 2. When it is true, the item is shown to everyone
            // with kind 0.
            val ad = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            val toFreeOnly = ad
            var showAt = (!toFreeOnly) || licenseManager.isFree
            if (showAt) {
                val kind: Int = if (ad) 2 else 0
                val key = "ic_yowindow"
                val item = MenuItem(16, kind, key, Localization.translate(notificationText))
                items.add(item)
            }
        }
    }

    override fun onChanged() {
    }
}
