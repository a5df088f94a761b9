/*
 * Base for leanback guided-step screens that run subclass setup only while the host activity
 * reports itself active. When the host is inactive, onCreateIfActive and createActions are skipped
 * and the guidance falls back to a fixed placeholder, so subclasses need not check the host
 * themselves. Start, stop and destroy are logged under tagName.
 */
package app.tv

import activity.HostActivity
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import core.Logger
import yo.app.R

abstract class BaseGuidedStepFragment : GuidedStepSupportFragment() {
    /**
     * simpleName is null for anonymous classes, which is why the fallback is needed.
     */
    protected open val tagName: String = this::class.simpleName ?: "TvGuidedStepFragment"

    open fun onCreateIfActive(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isHostActive()) {
            onCreateIfActive(savedInstanceState)
        }
    }

    /**
     * Returns false when the activity is not a HostActivity; requireActivity throws if the
     * fragment is detached.
     */
    protected fun isHostActive(): Boolean = (requireActivity() as? HostActivity)?.isActive() ?: false

    protected fun popBackStackNow() {
        parentFragmentManager.popBackStackImmediate()
    }

    abstract fun shouldShowGuidance(): Boolean

    abstract fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance

    abstract fun createActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?)

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (!isHostActive()) {
            // The arguments are title, description, breadcrumb and icon, so the app name shows as
            // the breadcrumb.
            return GuidanceStylist.Guidance("YoWindow", null, getString(R.string.app_name), null)
        }
        return createGuidance(savedInstanceState)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        if (!isHostActive()) {
            return
        }
        createActions(actions, savedInstanceState)
    }

    override fun onDestroy() {
        Logger.log(tagName, "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        Logger.log(tagName, "onStart")
    }

    override fun onStop() {
        Logger.log(tagName, "onStop")
        super.onStop()
    }
}
