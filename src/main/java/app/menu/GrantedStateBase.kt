package app.menu

/** The outcome of one permission request. */
abstract class GrantedStateBase {
    abstract val isComplete: Boolean
    /**
     * Whether these grant results count as granted; results may be null.
     */
    abstract fun isGrantedFor(results: IntArray?): Boolean
}
