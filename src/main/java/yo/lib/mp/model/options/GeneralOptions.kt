/*
 * Gives typed access to app-wide flags, counters, timestamps and offer schedules kept in Options,
 * each under its own string key. No value is held here: every getter reads Options and every
 * setter writes it. Unset or unparsable values fall back to false, 0 or the stated default.
 * AppUpdateOptions and GuideOptions group keys under a prefix, and both GuideOptions share one key
 * layout that differs only in the name.
 */
package yo.lib.mp.model.options

import time.TimeUtils
import yo.lib.mp.model.YoModel

/** General app options, each stored under its own key in [Options]. */
object GeneralOptions {
    /**
     * 30 days: 30*24*60*60 gives 2,592,000 seconds, and times the Long 1000 gives 2,592,000,000
     * ms, a value that would not fit an Int.
     */
    private const val RATE_CLICK_EXPIRY_MS = 30 * 24 * 60 * 60 * 1000L
    /**
     * Returned by getOfferLaunchDelta for any offer with no stored delta.
     */
    private const val DEFAULT_OFFER_LAUNCH_DELTA = 3L

    fun landscapeButtonTapped() {
        // An unset count reads as 0, so the first tap stores 1 and the next stores 2.
        Options.setInt("landscape_button_tap_count", Options.getInt("landscape_button_tap_count") + 1)
    }

    fun wasFeatureSeen(featureId: String): Boolean = Options.getBoolean("feature_seen.$featureId")

    fun markFeatureSeen(featureId: String) = Options.setBoolean("feature_seen.$featureId", true)

    /** The version code the app was first run with; recorded on first read. */
    val installVersionCode: Int
        get() {
            // The value is read as a string and parsed, so a missing or non-numeric value counts
            // as unrecorded. The current version code is then stored and returned, and later reads
            // keep that first value even after the version changes.
            val stored = Options.getString("install_version_code")?.toIntOrNull()
            if (stored != null) return stored
            val code = YoModel.getVersionCode()
            Options.setInt("install_version_code", code)
            return code
        }

    var werePhotoLandscapesUpgradedForYoWindow_2_4: Boolean
        get() = Options.getBoolean("photo_landscapes_upgraded_2_4")
        set(value) = Options.setBoolean("photo_landscapes_upgraded_2_4", value)

    var wereRegionsUpgradedForYoWindow_2_7: Boolean
        get() = Options.getBoolean("regions_upgraded_2_7")
        set(value) = Options.setBoolean("regions_upgraded_2_7", value)

    /**
     * A value of 0 means never clicked, and both rate checks test for it. A click stored 31 days
     * ago puts now minus it above 2,592,000,000 ms, so it has expired. Exactly 30 days has not,
     * since the test is strictly greater.
     */
    var rateClickedGmt: Long
        get() = Options.getLong("rate_clicked_gmt")
        set(value) = Options.setLong("rate_clicked_gmt", value)

    /** Rating is asked for until the user has once clicked "Rate". */
    val isRateRequired: Boolean
        get() = rateClickedGmt == 0L

    /** The last rate click is unset or more than 30 days old. */
    val isRateClickedExpired: Boolean
        get() = rateClickedGmt == 0L || TimeUtils.now() - rateClickedGmt > RATE_CLICK_EXPIRY_MS

    var isTutorialComplete: Boolean
        get() = Options.getBoolean("tutorial_complete")
        set(value) = Options.setBoolean("tutorial_complete", value)

    var tutorialSwipeDownComplete: Boolean
        get() = Options.getBoolean("tutorial_swipe_down_complete")
        set(value) = Options.setBoolean("tutorial_swipe_down_complete", value)

    var tutorialSwipeDownCancelled: Boolean
        get() = Options.getBoolean("tutorial_swipe_down_cancelled")
        set(value) = Options.setBoolean("tutorial_swipe_down_cancelled", value)

    fun getWasPhotoLandscapeMade(): Boolean = Options.getBoolean("was_photo_landscape_made")

    /**
     * The key embeds the offer name, so offer "x" uses "offer.x.launch_delta". It returns 3 until
     * setOfferLaunchDelta stores a value.
     */
    fun getOfferLaunchDelta(offer: String): Long = Options.getLong("offer.$offer.launch_delta", DEFAULT_OFFER_LAUNCH_DELTA)

    fun setOfferLaunchDelta(offer: String, delta: Long) = Options.setLong("offer.$offer.launch_delta", delta)

    /** 0 = not offered yet, -1 = not to be offered again, otherwise the session count to offer at. */
    fun getNextOfferLaunchCount(offer: String): Long = Options.getLong("offer.$offer.next_launch_count")

    fun setNextOfferLaunchCount(offer: String, count: Long) = Options.setLong("offer.$offer.next_launch_count", count)

    fun isNotificationPermissionRequested(): Boolean = Options.getBoolean("notification_permission_requested")

    fun setNotificationPermissionRequested(value: Boolean) = Options.setBoolean("notification_permission_requested", value)

    fun isRuSubscriptionOffered(): Boolean = Options.getBoolean("ru_subscription_offered")

    fun setRuSubscriptionOffered(value: Boolean) = Options.setBoolean("ru_subscription_offered", value)

    /**
     * Holds no values itself; each property access goes to Options.
     */
    val appUpdate = AppUpdateOptions()

    val paymentIsBackSoonRuGuide = GuideOptions("payment_is_back_soon_ru_guide")

    val alarmNotificationDisabledGuide = GuideOptions("alarm_notification_disabled_guide")

    class AppUpdateOptions {
        var lastOfferVersionCode: Int
            get() = Options.getInt("app_update.last_offer_version_code")
            set(value) = Options.setInt("app_update.last_offer_version_code", value)
    }

    /** When a guide was last shown, and its countdown. */
    class GuideOptions(private val name: String) {
        /**
         * With name "alarm_notification_disabled_guide" this reads
         * "alarm_notification_disabled_guide.timestamp". Unset, it reads as 0, as does countdown.
         */
        var timestamp: Long
            get() = Options.getLong("$name.timestamp")
            set(value) = Options.setLong("$name.timestamp", value)

        var countdown: Int
            get() = Options.getInt("$name.countdown")
            set(value) = Options.setInt("$name.countdown", value)
    }
}
