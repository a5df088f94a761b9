/*
 * Listener that accepts any event value and takes no action.
 */
package app.main

import rs.lib.mp.event.EventListener

internal class NoOpObjectListener : EventListener<Any> {
    override fun onEvent(value: Any) {}
}
