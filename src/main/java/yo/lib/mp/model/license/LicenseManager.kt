package yo.lib.mp.model.license

import rs.lib.mp.event.Signal

/**
 * The user's licence. It answers free (unpaid) until something sets a paid state; every change
 * dispatches onChange.
 */
class LicenseManager {
    /**
     * Each setter dispatches even when the new value equals the old one.
     */
    @JvmField
    val onChange = Signal<Any?>()

    /**
     * isFree follows this flag alone; trial, sale mode and the unlock for people leave a user
     * free.
     */
    var isUnlimitedSubscribed = false
        set(value) { field = value; onChange.dispatch(this) }

    var isUnlockedForPeople = false
        set(value) { field = value; onChange.dispatch(this) }

    var isTrial = false
        set(value) { field = value; onChange.dispatch(this) }

    var isSaleMode = false
        set(value) { field = value; onChange.dispatch(this) }

    /** Whether the free unlock for people may be offered. */
    var canUnlockForPeople = false
        set(value) { field = value; onChange.dispatch(this) }

    /**
     * Unlike the flags above, setting this dispatches nothing.
     */
    var discountSaleFeatureId: String? = null

    /**
     * Changed only through setSubscriptionPowered(), which dispatches onChange.
     */
    private var subscriptionPowered = false

    /** Unpaid; users of the free unlock for people are still free (PaymentBackSoonGuide). */
    val isFree: Boolean
        get() = !isUnlimitedSubscribed

    /** Forecast days for a free user; -1 means no limit. */
    val limitedDaysCount: Int
        get() = if (isFree) FREE_DAYS else -1

    /** True when the full version comes from a subscription rather than a one-time purchase. */
    fun isSubscriptionPowered(): Boolean = subscriptionPowered

    fun setSubscriptionPowered(value: Boolean) {
        subscriptionPowered = value
        onChange.dispatch(this)
    }

    companion object {
        /**
         * A free user gets 3 forecast days; limitedDaysCount is 3 when free, otherwise -1.
         */
        const val FREE_DAYS = 3
    }
}
