/*
 * Base guide for a dialog that announces a new feature. Subclasses override the confirm, secondary
 * and tertiary callbacks, and the nested dialog forwards its three buttons to them. The init block
 * sets the layout, title and button text, which creates the lazy dialog during construction, so
 * host.mainFragment must already have a context by then. Launching shows the dialog and finishing
 * dismisses it.
 */
package app.guide

import android.content.Context
import ui.GuideDialog
import i18n.Localization
import yo.app.R

/**
 * A generic dialog used to announce a new feature introduction.
 */
open class NewFeatureGuide(host: AndroidGuideController) : TimedGuide(host) {
    private val dialogHolder by lazy { NewFeatureDialog(this, host.mainFragment.requireContext()) }
    /**
     * The JVM getter name is changed because a default getDialog() would clash with the explicit
     * getDialog() method, which has the same JVM signature.
     */
    @get:JvmName("dialogValue") val dialog: NewFeatureDialog get() = dialogHolder

    class NewFeatureDialog(private val host: NewFeatureGuide, context: Context) : GuideDialog(context) {
        override fun onConfirm() {
            host.onConfirm()
        }

        override fun onSecondaryAction() {
            host.onSecondaryAction()
        }

        override fun onTertiaryAction() {
            host.onTertiaryAction()
        }
    }

    init {
        // This is the first access to the lazy holder, so the dialog is built here rather than at
        // launch.
        val dialog = getDialog()
        dialog.setLayoutRes(R.layout.new_feature_dialog_layout)
        dialog.setTitle(Localization.translate("New"))
        dialog.setButtonText(Localization.translate("Try"))
    }

    override fun onLaunch() {
        getDialog().show()
    }

    /**
     * Main button click callback.
     */
    open fun onConfirm() {

    }

    /**
     * Secondary button click callback.
     */
    protected open fun onSecondaryAction() {

    }

    /**
     * Tertiary button click callback.
     */
    protected open fun onTertiaryAction() {

    }

    fun getDialog(): NewFeatureDialog {
        return dialogHolder
    }

    override fun onFinish() {
        super.onFinish()
        // super.onFinish() runs before the dialog is dismissed.
        getDialog().dismiss()
    }

}
