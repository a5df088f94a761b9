package menu

import android.content.Context
import android.widget.ArrayAdapter

/** A list of labelled values; each row shows the label in [textViewId]. */
class SimpleMenuAdapter(context: Context, layoutRes: Int, textViewId: Int, items: Array<Item>) :
    ArrayAdapter<SimpleMenuAdapter.Item>(context, layoutRes, textViewId, items) {

    class Item(val label: String, val value: String) {
        /**
         * ArrayAdapter shows toString() in the row's text view, so this must return the label.
         */
        override fun toString(): String = label
    }
}
