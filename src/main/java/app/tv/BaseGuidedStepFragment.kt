package app.tv

import activity.HostActivity
import android.os.Bundle
import androidx.leanback.app.f_2
import androidx.leanback.widget.r_2
import androidx.leanback.widget.s_2
import core.Logger as LogUtil
import yo.app.R

abstract class BaseGuidedStepFragment : f_2() {
    protected open val tagName: String = this::class.simpleName ?: "TvGuidedStepFragment"

    open fun onCreateIfActive(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclass setup runs only while the host activity is active.
        if (isHostActive()) {
            onCreateIfActive(savedInstanceState)
        }
    }

    /**
     * Any activity other than HostActivity counts as inactive.
     */
    protected fun isHostActive(): Boolean = (requireActivity() as? HostActivity)?.isActive() ?: false

    protected fun popBackStackNow() {
        parentFragmentManager.Y0()
    }

    abstract fun shouldShowGuidance(): Boolean

    abstract fun createGuidance(savedInstanceState: Bundle?): r_2.a_2

    abstract fun createActions(actions: List<s_2>, savedInstanceState: Bundle?)

    override fun P(savedInstanceState: Bundle?): r_2.a_2 {
        if (!isHostActive()) {
            // Placeholder guidance so the screen still renders when the host is inactive.
            return r_2.a_2("YoWindow", null, getString(R.string.app_name), null)
        }
        return createGuidance(savedInstanceState)
    }

    override fun K(actions: MutableList<s_2>, savedInstanceState: Bundle?) {
        // Leaves the actions list empty while the host is inactive.
        if (!isHostActive()) {
            return
        }
        createActions(actions, savedInstanceState)
    }

    override fun onDestroy() {
        LogUtil.log(tagName, "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        LogUtil.log(tagName, "onStart")
    }

    override fun onStop() {
        LogUtil.log(tagName, "onStop")
        super.onStop()
    }
}
