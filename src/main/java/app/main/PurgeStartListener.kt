/*
 * Writes a fixed message to Diagnostics.log when notified; the event is not read.
 */
package app.main

import host.Diagnostics
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class PurgeStartListener : EventListener<Event> {
    override fun onEvent(value: Event) {
        Diagnostics.log("FilePurgeManager.runningFileTasks.start")
    }
}
