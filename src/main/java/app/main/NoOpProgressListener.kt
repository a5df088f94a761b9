/*
 * Listener for activity results that takes no action on any result.
 */
package app.main

import app.menu.ActivityResultController
import rs.lib.mp.event.EventListener

internal class NoOpProgressListener : EventListener<ActivityResultController.ActivityResult> {
    override fun onEvent(value: ActivityResultController.ActivityResult) {}
}
