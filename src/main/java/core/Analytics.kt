package core

/** Records app events; here they go to the log. */
object Analytics {
    /** The event name for user actions (their params say which action). */
    const val CATEGORY_ACTION = "action"

    @JvmStatic
    fun logEvent(name: String, params: Map<String, Any?>?) {
        // Null and empty params log the same short line.
        if (params.isNullOrEmpty()) {
            Logger.info("Analytics", "event: %s", name)
        } else {
            Logger.info("Analytics", "event: %s %s", name, params)
        }
    }

    @JvmStatic
    fun trackEvent(name: String) {
        logEvent(name, null)
    }
}
