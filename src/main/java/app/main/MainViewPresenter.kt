/*
 * Host window bound to a MainFragment. It re-emits each event from the fragment's result bus on
 * landscapeSignal, and hands permission requests and orientation changes to the fragment. dispose
 * unsubscribes from the bus before the base dispose runs.
 */
package app.main

import android.view.View
import app.guide.TutorialManager
import app.menu.PermissionCallback
import app.view.main.AndroidHostWindow
import controller.ViewController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.notifyListeners

class MainViewPresenter(f: MainFragment, androidView: View) : AndroidHostWindow(f.requireActivity(), androidView, "app") {
    private var disposable: ViewController? = null

    private val fragmentListener: EventListener<Any> =
        object : EventListener<Any> {
            override fun onEvent(value: Any) {
                this@MainViewPresenter.landscapeSignal.notifyListeners()
            }
        }

    init {
        // The field is set first because each override later casts it back to MainFragment.
        fragment = f
        f.resultBus.subscribe(fragmentListener)
        setTutorialManager(TutorialManager(this))
        val surface = getSurface()
        // The ready callback can run after dispose, so a disposed window skips the layout update.
        surface.onReady {
            if (isDisposed()) return@onReady
            f.updateLayout()
        }
    }

    override fun requestPermissions(
        permissions: Array<String>,
        callback: PermissionCallback,
    ) {
        // The cast depends on the fragment set in init; a fragment of another type would throw
        // ClassCastException.
        val fragment = fragment as MainFragment
        fragment.checkPermissions(permissions, callback)
    }

    override fun requestLocationPermission(callback: PermissionCallback) {
        val fragment = fragment as MainFragment
        fragment.requestStoragePermission(callback)
    }

    override fun openScreen(orientation: Int) {
        val fragment = fragment as MainFragment
        fragment.setRequestedOrientation(orientation)
    }

    override fun dispose() {
        val fragment = fragment as MainFragment
        // Unsubscribing stops later bus events from reaching the signal of a disposed window.
        fragment.resultBus.unsubscribe(fragmentListener)
        disposable?.dispose()
        disposable = null
        super.dispose()
    }
}
