/*
 * Wraps a LocationManager; getLocationManager() returns that same instance.
 */
package yo.lib.mp.model.location

class LocationModel(val manager: LocationManager) {
    fun getLocationManager(): LocationManager = manager
}
