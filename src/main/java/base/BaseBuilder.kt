package base

import androidx.lifecycle.ViewModel

/** A view model that builds a screen's content; [onChanged] runs when its inputs change. */
abstract class BaseBuilder : ViewModel() {
    /**
     * Does nothing by default.
     */
    open fun onChanged() {
    }
}
