package yo.lib.mp.model.options

/** Settings that count app use. */
object GeneralSettings {
    /**
     * 0 before the first session; each startActivitySession() adds 1.
     */
    fun getActivitySessionCount(): Long = Options.getLong("activity_session_count")

    /** Called by YoModel.init() on each activity start. */
    fun startActivitySession() = Options.setLong("activity_session_count", getActivitySessionCount() + 1)

    fun isNewLandscapesNotificationPending(): Boolean = Options.getBoolean("new_landscapes_notification_pending")

    fun setNewLandscapesNotificationPending(value: Boolean) = Options.setBoolean("new_landscapes_notification_pending", value)
}
