/*
 * Logs a fixed info message through Logger when notified; the event is not read.
 */
package app.main

import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class PurgeFinishListener : EventListener<Event> {
    override fun onEvent(value: Event) {
        Logger.info("FilePurgeManager.runningFileTasks.finish")
    }
}
