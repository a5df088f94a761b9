package app.menu

/** Receives the grant results of a permission request, one per asked permission. */
fun interface PermissionCallback {
    /**
     * The array is non-null by its Kotlin type, so Java callers must pass one.
     */
    fun onResult(grantResults: IntArray)
}
