/*
 * Hides the given view with GONE on every event, whatever the value.
 */
package app.main

import android.view.View
import rs.lib.mp.event.EventListener

class HideViewListener(private val view: View) : EventListener<Any> {
    override fun onEvent(value: Any) {
        view.visibility = View.GONE
    }
}
