package header

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import i18n.Localization
import rs.lib.mp.event.Signal

/**
 * A hint bubble over the screen's header pointing at the landscape button. Tapping the hint or
 * dismiss() closes it through onClose; in button mode 2 a Skip button closes it instead and
 * reports ACTION_SKIP through onResult.
 */
class LandscapeButtonGuideController(private val root: ViewGroup?, private val onClose: () -> Unit) {
    class MyEvent(@JvmField val controller: LandscapeButtonGuideController, @JvmField val action: Int)

    val onResult = Signal<MyEvent>()
    /**
     * Mode 2 adds the Skip button. Any other value shows only the title text.
     */
    var buttonMode = 2
    private var title = ""
    private var bubble: LinearLayout? = null
    private var dismissed = false

    fun setTitle(value: String) {
        title = value
    }

    fun start() {
        val root = root
        // With no root the hint cannot be shown, so a skip is reported at once and onClose does
        // not run.
        if (root == null) {
            onResult.dispatch(MyEvent(this, ACTION_SKIP))
            return
        }
        val context = root.context
        val bubble = LinearLayout(context)
        bubble.orientation = LinearLayout.VERTICAL
        bubble.addView(TextView(context).apply { text = title })
        // Tapping the bubble dismisses it. The Skip button has its own listener, which does not
        // dismiss.
        bubble.setOnClickListener { dismiss() }
        if (buttonMode == 2) {
            bubble.addView(Button(context).apply {
                text = Localization.translate("Skip")
                setOnClickListener { skip() }
            })
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Wrap-sized and placed at the top centre of the root.
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        root.addView(bubble, params)
        this.bubble = bubble
    }

    private fun remove(): Boolean {
        // Returns false when no bubble is shown, so skip reports at most once per shown bubble.
        val bubble = bubble ?: return false
        (bubble.parent as? ViewGroup)?.removeView(bubble)
        this.bubble = null
        return true
    }

    private fun skip() {
        // Skip neither runs onClose nor sets dismissed.
        if (remove()) onResult.dispatch(MyEvent(this, ACTION_SKIP))
    }

    /** Closes the hint; onClose runs once. */
    fun dismiss() {
        // The flag turns later calls into no-ops, even when the bubble was never shown or was
        // already skipped.
        if (dismissed) return
        dismissed = true
        remove()
        onClose()
    }

    companion object {
        /** The user skipped the hint. */
        const val ACTION_SKIP = 1
    }
}
