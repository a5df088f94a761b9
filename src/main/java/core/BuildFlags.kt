package core

/**
 * The build's flags; tests may change the vars.
 */
object BuildFlags {
    @JvmStatic
    var isDebug = false

    /** A test build: shorter intervals, test menu items. */
    @JvmStatic
    var isTestMode = false

    /** A store build with restricted features (no reward offers). */
    @JvmStatic
    var isRestrictedBuild = false

    @JvmStatic
    var isDemoBuild = false

    /** Extra menu features (store shots, video capture). */
    @JvmStatic
    var extraFeatures = false

    @JvmStatic
    var storeShots = false

    @JvmStatic
    var videoCapture = false

    /**
     * debug, enabled, isTestBuild and testMode only read isDebug and isTestMode, so setting those
     * vars changes them too.
     */
    val debug: Boolean
        get() = isDebug

    val enabled: Boolean
        get() = isDebug

    val isTestBuild: Boolean
        get() = isTestMode

    val testMode: Boolean
        get() = isTestMode

    /** A line that describes the build, for logs. */
    val log: String
        get() = "debug=$isDebug, testMode=$isTestMode, restricted=$isRestrictedBuild, demo=$isDemoBuild"
}
