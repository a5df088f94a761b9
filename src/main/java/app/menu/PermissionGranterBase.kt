package app.menu

/** Decides whether permissions are held and whether a rationale should be shown. */
abstract class PermissionGranterBase {
    abstract fun isGranted(permission: Permission): Boolean
    /**
     * Asked per permission; true means a rationale should come before the request.
     */
    abstract fun shouldShowRationale(permission: Permission): Boolean
    abstract fun grantedState(): GrantedStateBase
}
