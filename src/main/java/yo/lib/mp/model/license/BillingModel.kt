/*
 * Holds one in-memory billing flag, false until set.
 */
package yo.lib.mp.model.license

class BillingModel {
    var hasUserTriedIntroductorySubscription = false
}
