package app.debug

import core.BuildFlags
import core.Logger

object DebugCheck {
    /** Fails debug builds when [condition] holds; release builds only log it. */
    @JvmStatic
    fun failIf(condition: Boolean, message: String) {
        if (!condition) return
        // Debug builds throw before logging, so the message is not logged there.
        if (BuildFlags.isDebug) throw IllegalStateException(message)
        Logger.error(message)
    }
}
