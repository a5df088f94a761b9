/*
 * Shows a dialog built from values that the setters only store; nothing is read until show() runs.
 * show() inflates the layout, fills whichever of the title, description, caption, image and button
 * views it has, then creates and shows the dialog. Its dismiss listener clears the dialog
 * reference and runs the secondary and tertiary hooks, so a button click, a cancel and dismiss()
 * all end there, with onConfirm running first on a click. While a dialog is open show() does
 * nothing; after it closes, show() builds a fresh one.
 */
package ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.squareup.picasso.Picasso
import yo.app.R

/**
 * A dialog with a title, a summary, optional details, an image and one main button. The main
 * button calls onConfirm() and closes the dialog; every close calls onSecondaryAction() and then
 * onTertiaryAction().
 */
open class GuideDialog(protected val context: Context) {
    private var layoutRes = R.layout.new_feature_dialog_layout
    private var title: String? = null
    private var summary: CharSequence? = null
    private var details: String? = null
    private var buttonText: String? = null
    private var imageRes = 0
    private var imageUrl: String? = null
    private var dialog: AlertDialog? = null
    private var seen = false

    fun setLayoutRes(res: Int) {
        layoutRes = res
    }

    fun setTitle(value: String) {
        title = value
    }

    fun setSummary(value: CharSequence) {
        summary = value
    }

    fun setMessage(value: CharSequence) = setSummary(value)

    fun setDetails(value: String) {
        details = value
    }

    fun setButtonText(value: String) {
        buttonText = value
    }

    fun setButtonLabel(value: String) = setButtonText(value)

    fun setImageResource(res: Int) {
        imageRes = res
    }

    /** The image at "url/language.png" replaces the image resource once it has loaded. */
    fun setImageUrl(url: String, language: String) {
        // A base "img" with language "de" gives "img/de.png".
        imageUrl = "$url/$language.png"
    }

    /** True once the dialog has been shown. */
    fun isSeen(): Boolean = seen

    fun wasShown(): Boolean = seen

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun show() {
        // A non-null dialog means one is open; the dismiss listener resets it, so a second call
        // while open is ignored.
        if (dialog != null) return
        val view = LayoutInflater.from(context).inflate(layoutRes, null)
        view.findViewById<TextView>(R.id.title)?.text = title
        view.findViewById<TextView>(R.id.description)?.text = summary
        view.findViewById<TextView>(R.id.caption)?.apply {
            text = details
            // The caption view stays hidden unless details were set.
            visibility = if (details == null) View.GONE else View.VISIBLE
        }
        val image = view.findViewById<ImageView>(R.id.image)
        if (image != null) {
            // 0 means no resource, so the view keeps what the layout gave it.
            if (imageRes != 0) image.setImageResource(imageRes)
            val url = imageUrl
            if (url != null) {
                val request = Picasso.get().load(url)
                // The resource also serves as Picasso's placeholder, so it shows until the
                // download replaces it.
                if (imageRes != 0) request.placeholder(imageRes)
                request.into(image)
            }
        }
        // Cancelable, so back press or an outside touch closes it through the same dismiss
        // listener as the button.
        val d = AlertDialog.Builder(context).setView(view).setCancelable(true).create()
        view.findViewById<Button>(R.id.button)?.apply {
            text = buttonText
            setOnClickListener {
                onConfirm()
                // Closing through dismiss() lets the dismiss listener run the secondary and
                // tertiary hooks after onConfirm.
                d.dismiss()
            }
        }
        d.setOnDismissListener {
            // Cleared before the hooks run, so a hook may call show() again and get a new dialog.
            dialog = null
            onSecondaryAction()
            onTertiaryAction()
        }
        dialog = d
        d.show()
        // Nothing resets this, so isSeen and wasShown stay true for the object's life after the
        // first show.
        seen = true
        onShown()
    }

    fun dismiss() {
        // Does nothing when no dialog is open; otherwise it ends in the dismiss listener.
        dialog?.dismiss()
    }

    /** Main button. */
    open fun onConfirm() {
    }

    /** The dialog has closed. */
    open fun onSecondaryAction() {
    }

    /** After onSecondaryAction(), on every close. */
    open fun onTertiaryAction() {
    }

    open fun onShown() {
    }
}
