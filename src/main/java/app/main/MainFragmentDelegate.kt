/*
 * Receives fragment lifecycle and size callbacks; every handler is empty.
 */
package app.main

class MainFragmentDelegate(private val myFragment: MainFragment) {
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onSizeChanged(w: Int, h: Int) {}
}
