package host

import core.Logger

/** Diagnostic messages: they go to the app log under their own tag. */
object Diagnostics {
    @JvmStatic
    fun log(message: String) {
        // Logged at debug level under the tag "Diagnostics".
        Logger.debug("Diagnostics", message)
    }
}
