package rs.lib.mp.event

/** Tells the listeners that something changed, with no value. */
fun <T> Signal<T>.notifyListeners() {
    dispatch(null)
}
