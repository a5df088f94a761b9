/*
 * Covers small parts of the main activity in one run. These are the configuration change event it
 * forwards to its listeners, the single main fragment it hosts, and the popup window wrapper the
 * window owns. It also checks what destroying the activity leaves behind: the wrapper is disposed
 * and no configuration listener remains.
 */
package app.main

import android.content.res.Configuration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import rs.lib.mp.event.EventListener
import testing.AppRun

@RunWith(RobolectricTestRunner::class)
class MainPartsTest {
    @Test
    fun smallParts() {
        val run = AppRun.start()
        val events = ArrayList<ConfigurationChangeEvent>()
        val listener = EventListener<ConfigurationChangeEvent> { events.add(it) }
        run.activity.onConfigurationChange.add(listener)
        // The qualifiers are changed first, so the Configuration built from the resources already
        // reports landscape when it is passed on.
        RuntimeEnvironment.setQualifiers("+land")
        run.controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        assertEquals("configurationChange", events.single().type)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, events[0].configuration.orientation)
        assertSame(run.activity.mainFragment, run.activity.supportFragmentManager.fragments.single())

        val win = run.activity.mainFragment.win
        val wrapper = win.popupWindowWrapper as PopupWindowWrapper
        assertSame(win, wrapper.host)
        run.activity.onConfigurationChange.remove(listener)
        val fragment = run.activity.mainFragment
        // Before destroy the fragment reports false; destroy flips it to true.
        assertFalse(fragment.isOpened())
        run.controller.pause().stop().destroy()
        // NewLandscapesGuide reads isOpened() as "the main screen is gone"
        assertTrue(fragment.isOpened())
        assertTrue(wrapper.isDisposed)
        assertFalse(run.activity.onConfigurationChange.hasListeners())
    }
}
