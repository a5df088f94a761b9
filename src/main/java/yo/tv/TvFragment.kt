package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.menu.PermissionCallback
import app.tv.BaseGuidedStepFragment
import app.view.main.AndroidHostWindow
import i18n.Localization

/**
 * The TV main screen: a playlist of landscapes with one selected, and a menu (a guided step)
 * to pick another.
 */
class TvFragment : Fragment() {
    /**
     * Ids in the order they were first selected, with no duplicates; the menu's action ids are
     * indexes into this list.
     */
    val playlist = ArrayList<String>()
    var selectedLandscapeId: String? = null
        private set
    private val controller = Controller()
    private var label: TextView? = null

    /** The window on TV: the scene's buttons reach this fragment through its action controller. */
    var win: AndroidHostWindow? = null
        private set

    fun getController(): Controller = controller

    /** The window's life follows the fragment's, as on the main screen. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val win = TvWindow(view)
        this.win = win
        win.container = view as ViewGroup
        win.create()
        // The label stays over the window's surface.
        label?.bringToFront()
        win.init()
        win.preload()
        val preload = win.getPreloadTask()
        // Preloading may already be done before a listener can be added, so the finished state is
        // checked first.
        if (preload.isFinished) onPreloadFinished() else preload.onFinishSignal.add { onPreloadFinished() }
    }

    private fun onPreloadFinished() {
        // The view may have been destroyed, or the window not ready, by the time the signal
        // arrives; then nothing happens.
        val win = win ?: return
        if (!win.isReady()) return
        win.onPreloadDone()
        win.onHostLoaded()
    }

    override fun onStart() {
        super.onStart()
        win?.start()
    }

    override fun onResume() {
        super.onResume()
        win?.resume()
    }

    override fun onPause() {
        // The window is paused and stopped before the fragment's own callbacks, while it is
        // started and resumed after them.
        win?.pause()
        super.onPause()
    }

    override fun onStop() {
        win?.stop()
        super.onStop()
    }

    override fun onDestroyView() {
        win?.dispose()
        // Cleared so a late preload signal or a menu pick finds no disposed window.
        win = null
        super.onDestroyView()
    }

    /** The label of the selected landscape, over the window's surface. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(requireContext())
        label = TextView(requireContext()).also { view.addView(it) }
        updateLabel()
        return view
    }

    /** Selects the landscape, adding it to the playlist when it is new. */
    fun selectInPlaylist(landscapeId: String) {
        if (!playlist.contains(landscapeId)) playlist.add(landscapeId)
        selectedLandscapeId = landscapeId
        updateLabel()
    }

    private fun updateLabel() {
        label?.text = selectedLandscapeId ?: ""
    }

    private inner class TvWindow(view: View) : AndroidHostWindow(requireContext(), view, "app") {
        init {
            fragment = this@TvFragment
        }

        override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
            // Every permission is reported as denied (-1 is PackageManager.PERMISSION_DENIED) and
            // no prompt is shown.
            callback.onResult(IntArray(permissions.size) { -1 })
        }

        override fun requestLocationPermission(callback: PermissionCallback) = callback.onResult(intArrayOf(-1))

        /**
         * Screens have no TV form, so requests to open one do nothing.
         */
        override fun openScreen(screenId: Int) {}
    }

    inner class Controller {
        fun openMenu() {
            // The menu goes into the same manager as this fragment, which is where TvMenuFragment
            // looks for it.
            GuidedStepSupportFragment.add(parentFragmentManager, TvMenuFragment())
        }
    }

    /** Lists the playlist; picking an entry selects it, shows it in the window and closes the menu. */
    class TvMenuFragment : BaseGuidedStepFragment() {
        /**
         * Null when no TvFragment is in the manager; then the menu lists nothing and clicks are
         * ignored.
         */
        private val tvFragment: TvFragment?
            get() = parentFragmentManager.fragments.firstOrNull { it is TvFragment } as TvFragment?

        override fun shouldShowGuidance(): Boolean = true

        override fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance =
            GuidanceStylist.Guidance(Localization.get("Landscapes"), null, "", null)

        override fun createActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            tvFragment?.playlist?.forEachIndexed { i, id ->
                actions.add(GuidedAction.Builder(requireContext()).id(i.toLong()).title(id).build())
            }
        }

        override fun onGuidedActionClicked(action: GuidedAction) {
            val fragment = tvFragment ?: return
            // The action id is the playlist index given in createActions, so the playlist must not
            // be reordered while the menu is open.
            val landscapeId = fragment.playlist[action.id.toInt()]
            fragment.selectInPlaylist(landscapeId)
            fragment.win?.selectLandscape(landscapeId, false)
            popBackStackNow()
        }
    }
}
