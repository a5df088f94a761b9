/*
 * Shows a welcome dialog for the egg hunt once this timed guide launches. It logs an analytics
 * event, marks the welcome as seen on the globe's eggHunt, and fills new_feature_dialog_layout
 * inside an AlertDialog. The Start button and the image both close the dialog. Every way of
 * closing it ends in the dismiss listener, which runs the callback passed in; from onLaunch that
 * callback finishes the guide.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import core.Analytics
import i18n.Localization
import yo.app.R

class EggHuntGuide(controller: AndroidGuideController) : TimedGuide(controller) {

    override fun onLaunch() {
        showEggHuntDialog {
            dismissFromDialog(this)
        }
    }

    /**
     * The runnable may be null, in which case closing the dialog runs nothing further.
     */
    fun showEggHuntDialog(runnable: Runnable?) {
        val props = HashMap<String, String>()
        props["action"] = "welcome"
        Analytics.logEvent("eggHunt", props)
        val mainFragment = controller.mainFragment
        val globe = window.glView.renderer.globe
        // Set before the dialog appears, so the welcome counts as seen even if the user closes it
        // without pressing Start.
        globe.eggHunt.welcomeSeen = true
        val title = Localization.get("Easter egg hunt")
        // The count is passed as the string "15" and fills the {0} placeholder.
        val text = Localization.format("Try to find {0} eggs we have hidden in YoWindow", "15")
        val activity = mainFragment.themedContext
        var inflater = LayoutInflater.from(activity)
        // Inflated with a null parent; the view is attached only when the dialog takes it as its
        // content.
        val layout:View = inflater.inflate(R.layout.new_feature_dialog_layout, null)
        layout.findViewById<TextView>(R.id.title).text = title
        layout.findViewById<TextView>(R.id.description).text = text
        layout.findViewById<TextView>(R.id.caption).visibility = View.GONE
        val context = window.context
        val builder = AlertDialog.Builder(context)
        builder.setView(layout).setCancelable(true)
        val dialog = builder.create()

        val button = layout.findViewById<Button>(R.id.button)
        button.text = Localization.get("Start")
        button.setOnClickListener { v: View? ->
            dismissOnStartClick(dialog, v)
        }
        val icon = layout.findViewById<ImageView>(R.id.image)
        val resources = mainFragment.resources
        icon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.egg_hunt_512, null))
        icon.setOnClickListener { v: View? ->
            dismissOnImageClick(dialog, v)
        }
        // Touching outside does not close the dialog. setCancelable(true) still lets the back key
        // cancel it, and a cancel also reaches the dismiss listener.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { dialog1: DialogInterface? ->
            runOnDismiss(runnable, dialog1)
        }
        dialog.show()
    }

    /**
     * Receives the guide itself, so the callback created in onLaunch can finish it from the
     * dismiss path.
     */
    private fun dismissFromDialog(guide: EggHuntGuide) {
        guide.finish()
    }

    /**
     * Dismissing here fires the dismiss listener, which runs the callback; the image click below
     * takes the same route.
     */
    private fun dismissOnStartClick(dialog: Dialog, v: View?) {
        dialog.dismiss()
    }

    private fun dismissOnImageClick(dialog: Dialog, v: View?) {
        dialog.dismiss()
    }

    private fun runOnDismiss(runnable: Runnable?, dialog: DialogInterface?) {
        if (runnable != null) {
            runnable.run()
        }
    }


}
