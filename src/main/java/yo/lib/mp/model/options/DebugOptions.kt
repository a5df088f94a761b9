/*
 * Two debug flags read from and written straight to Options. An unset key reads as false.
 */
package yo.lib.mp.model.options

object DebugOptions {
    var isSplashAdsDisabled: Boolean
        get() = Options.getBoolean("debug.splash_ads_disabled")
        set(value) = Options.setBoolean("debug.splash_ads_disabled", value)

    var isDebugMode: Boolean
        get() = Options.getBoolean("debug.debug_mode")
        set(value) = Options.setBoolean("debug.debug_mode", value)
}
