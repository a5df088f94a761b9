/*
 * Builds the rows of the overflow menu list from menu items. Separators and labeled rows use two
 * view types, so the list recycles each kind only into its own kind, and getView still checks the
 * recycled view's class before reusing it. Every setting of a labeled row is set again on each
 * bind, so a recycled row keeps nothing from the item it showed before.
 */
package app.main

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.menu.MenuItem

/**
 * Rows of the overflow menu: kind 1 is a thin separator; other rows show the icon (or emoji)
 * and label, with the item's colors when highlighted and bold when selected.
 */
class OverflowMenuAdapter(private val context: Context, private val items: List<MenuItem>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = items[position].itemId.toLong()

    /**
     * Two types: 1 for separators, 0 for labeled rows, matching getItemViewType.
     */
    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = if (items[position].kind == 1) 1 else 0

    /**
     * Separators cannot be clicked or focused.
     */
    override fun isEnabled(position: Int): Boolean = items[position].kind != 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = items[position]
        val density = context.resources.displayMetrics.density
        if (item.kind == 1) {
            // Only a non-TextView is reused as a separator; otherwise a new view is made.
            val separator = convertView?.takeIf { it !is TextView } ?: View(context)
            // One dp high but at least one pixel: density 0.75 gives 0 and is raised to 1, while
            // density 2.625 gives 2.
            separator.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, density.toInt().coerceAtLeast(1))
            separator.setBackgroundColor(0x1f000000)
            return separator
        }
        // A row measured outside a list has no layout params; TextView needs them once laid out.
        val row = (convertView as? TextView) ?: TextView(context).also {
            it.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // 16 dp: at density 3 that is 48 px on the sides and 24 px above and below.
        val pad = (16 * density).toInt()
        row.setPadding(pad, pad / 2, pad, pad / 2)
        row.gravity = Gravity.CENTER_VERTICAL
        row.compoundDrawablePadding = pad
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val emoji = item.emoji
        row.text = if (emoji != null) emoji + " " + item.label else item.label
        // Items without an icon get no drawable, which also clears one left on a recycled row.
        val icon = item.icon?.let { ContextCompat.getDrawable(context, IconResolver.getIconRes(it)) }
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        if (item.highlighted) {
            // The item's colors are long ARGB values narrowed to int for the view.
            row.setTextColor(item.textColor.toInt())
            row.setBackgroundColor(item.backgroundColor.toInt())
        } else {
            row.setTextColor(0xde000000.toInt())
            // Clears a highlight background left on a recycled row.
            row.background = null
        }
        row.setTypeface(null, if (item.selected) Typeface.BOLD else Typeface.NORMAL)
        // Without a description, accessibility reads the label.
        row.contentDescription = item.description ?: item.label
        return row
    }
}
