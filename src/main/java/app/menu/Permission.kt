package app.menu

/** An Android runtime permission, e.g. android.permission.ACCESS_FINE_LOCATION. */
data class Permission(val name: String)
