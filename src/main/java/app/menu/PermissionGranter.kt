/*
 * Reports every permission as granted and never asks to show a rationale; its granted state is
 * complete and accepts any results array, null included.
 */
package app.menu

class PermissionGranter : PermissionGranterBase() {
    override fun isGranted(permission: Permission): Boolean {
        return true
    }

    override fun shouldShowRationale(permission: Permission): Boolean {
        return false
    }

    override fun grantedState(): GrantedStateBase {
        return GrantedState()
    }

    class GrantedState internal constructor() : GrantedStateBase() {
        override val isComplete: Boolean
            get() = true

        override fun isGrantedFor(results: IntArray?): Boolean {
            return true
        }
    }
}
