package activity

/**
 * Day and time to apply to the moment once the window has preloaded; 0 means unset.
 */
class PendingMomentState {
    /**
     * Zero doubles as unset, so a genuine zero value cannot be stored.
     */
    var localDay: Long = 0L
    var localTime: Long = 0L
}
