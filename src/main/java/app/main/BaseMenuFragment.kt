/*
 * Base for fragments that host a menu: subclasses decide whether the menu can show and react to
 * intents, refreshes and visibility, while opened and allowed flags can be read by anyone but
 * changed only by subclasses.
 */
package app.main

import android.content.Intent
import androidx.fragment.app.Fragment
import yo.activity.MainActivity

abstract class BaseMenuFragment : Fragment() {
    private var opened = false
    private var allowed = true

    open val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    abstract fun canShowMenu(): Boolean
    abstract fun handleIntent(intent: Intent)
    abstract fun refreshMenu()
    abstract fun onVisibilityChanged(visible: Boolean)

    fun isOpened(): Boolean {
        return opened
    }

    protected fun setOpened(value: Boolean) {
        opened = value
    }

    fun isAllowed(): Boolean {
        return allowed
    }

    protected fun setAllowed(value: Boolean) {
        allowed = value
    }
}
