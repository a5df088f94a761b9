/*
 * Builds its list in code, as a vertical LinearLayout inside a ScrollView, and fills it from the
 * view model's items event. The current value is shown at once, or loading starts when there is
 * none yet, and each later value redraws the list.
 */
package app.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import rs.lib.mp.event.EventListener
import tree.ItemCategory
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Hosts NewLandscapeViewModel in the new-landscapes dialog (R.id.fragment_container): lists the
 * new landscapes under their categories; tapping one selects it.
 */
class NewLandscapesFragment : Fragment() {
    private var list: LinearLayout? = null
    private var viewModel: NewLandscapeViewModel? = null
    /**
     * Kept in a field so the very same listener instance can be removed in onDestroyView.
     */
    private val itemsListener = EventListener<List<ItemCategory>?> { showItems(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(context)
        scroll.addView(list)
        this.list = list
        // The view model is scoped to this fragment, so items it has already loaded are shown
        // again without reloading when the view is recreated.
        val viewModel = ViewModelProvider(this).get(NewLandscapeViewModel::class.java)
        this.viewModel = viewModel
        viewModel.itemsEvent.addListener(itemsListener)
        val items = viewModel.itemsEvent.getValue()
        if (items == null) viewModel.loadItems() else showItems(items)
        return scroll
    }

    override fun onDestroyView() {
        // After this, a late items value cannot touch the detached view, because showItems returns
        // early once list is null.
        viewModel?.itemsEvent?.removeListener(itemsListener)
        list = null
        super.onDestroyView()
    }

    private fun showItems(categories: List<ItemCategory>?) {
        val list = list ?: return
        val viewModel = viewModel ?: return
        // The list is rebuilt from scratch each time, so a repeated value never duplicates rows,
        // and a null category list leaves it empty.
        list.removeAllViews()
        categories?.forEach { category ->
            list.addView(TextView(list.context).apply { text = category.title })
            category.items.forEach { item ->
                list.addView(TextView(list.context).apply {
                    // An item whose landscape is unknown or has no manifest shows its landscapeId
                    // in place of a name.
                    text = LandscapeInfoCollection.get(item.landscapeId)?.manifest?.name ?: item.landscapeId
                    setOnClickListener { viewModel.selectLandscape(item) }
                })
            }
        }
    }
}
