/*
 * Routes activity results back to callers by request code. A result whose code has a listener from
 * registerListener goes to that listener alone. Otherwise it is dispatched on resultEvent, but
 * only if the code equals this controller's own request code (50 unless the second constructor
 * sets it). The start methods launch with a request code and show a toast instead of throwing when
 * nothing handles the intent. Hosts forward their result callback into onActivityResult and use
 * its return value to learn whether the result was consumed.
 */
package app.menu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import core.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

class ActivityResultController {

    companion object {
        /**
         * success is true only when resultCode equals Activity.RESULT_OK, so a cancelled or custom
         * code gives false while resultCode still keeps the raw value.
         */
        private fun build(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any>): ActivityResult {
            val result = ActivityResult()
            result.requestCode = requestCode
            result.data = data
            result.success = Activity.RESULT_OK == resultCode
            result.extras = extras
            result.resultCode = resultCode
            return result
        }
    }

    @JvmField
    var resultEvent = Signal<ActivityResult>()
    private var requestCode = 50
    private val listeners = SparseArray<EventListener<ActivityResult>>()

    constructor() {}

    constructor(requestCode: Int) : this() {
        this.requestCode = requestCode
    }

    /**
     * dispatch runs before removeAll, so whatever is subscribed to resultEvent now receives this
     * result before it is emptied.
     */
    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any>) {
        resultEvent.dispatch(build(requestCode, resultCode, data, extras))
        resultEvent.removeAll()
    }

    fun reset() {
        resultEvent.removeAll()
        listeners.clear()
    }

    /**
     * returns true if event was consumed
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any>? = null): Boolean {
        Logger.info("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        // A null extras becomes an empty array, so ActivityResult.extras is never null.
        val extrasCopy = extras ?: arrayOf()
        // A per-code listener takes priority: with a listener on code 50 and the default
        // requestCode of 50, resultEvent receives nothing.
        if (listeners[requestCode] != null) {
            listeners[requestCode].onEvent(build(requestCode, resultCode, data, extrasCopy))
            return true
        }
        if (requestCode != this.requestCode) {
            return false
        }
        dispatchResult(requestCode, resultCode, data, extrasCopy)
        return true
    }

    fun registerListener(requestCode: Int, listener: EventListener<ActivityResult>) {
        listeners.put(requestCode, listener)
    }


    fun startFragmentForCode(requestCode: Int, fragment: Fragment, intent: Intent) {
        Logger.info("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.exception(e)
            var text = "No activity or application found to handle"
            // The toast names the intent's action when it has one, and otherwise says "the
            // intent".
            if (intent.action != null) text += ": " + intent.action else text += " the intent"
            Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun startActivity(activity: Activity, intent: Intent) {
        // Launches with this controller's own requestCode, so the result later takes the
        // resultEvent path of onActivityResult unless a listener holds that code.
        Logger.info("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.exception(e)
            var text = "No activity or application found to handle"
            if (intent.action != null) text += ": " + intent.action else text += " the intent"
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun startFragment(fragment: Fragment, intent: Intent) {
        startFragmentForCode(requestCode, fragment, intent)
    }

    class ActivityResult {
        @JvmField
        var success = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var extras = arrayOf<Any>()
        @JvmField
        var requestCode = 0
        @JvmField
        var resultCode = 0
    }

}
