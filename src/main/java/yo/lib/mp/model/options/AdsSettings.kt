package yo.lib.mp.model.options

import time.TimeUtils

/** When the splash ad ("psi") and the buy-unlimited interstitial were last shown. */
object AdsSettings {
    /**
     * 0 when never shown.
     */
    val psiDisplayTimestamp: Long
        get() = Options.getLong("ads.psi_display_timestamp")

    val psiBuyUnlimitedTimestamp: Long
        get() = Options.getLong("ads.psi_buy_unlimited_timestamp")

    fun timestampPsiDisplay() = Options.setLong("ads.psi_display_timestamp", TimeUtils.now())

    fun timestampPsiBuyUnlimited() = Options.setLong("ads.psi_buy_unlimited_timestamp", TimeUtils.now())
}
