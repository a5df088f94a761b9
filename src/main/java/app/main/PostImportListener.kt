package app.main

import android.net.Uri
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class PostImportListener(
    private val fragment: MainFragment,
    private val uri: Uri,
    ) : EventListener<Event> {
        /**
         * onImportFinished runs even for a destroyed fragment; only opening the organizer is skipped then.
         */
        override fun onEvent(event: Event) {
            fragment.onImportFinished()
            if (fragment.isDestroyed()) return
            MainFragment.openLandscapeOrganizer(fragment, MainFragment.getLandscapeUri(fragment, uri), true)
        }
}
