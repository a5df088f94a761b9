package core

/**
 * Reports errors that are not fatal: logs them with the custom keys set so far.
 * Kotlin calls `ErrorReporter.report(..)`; Java calls the @JvmStatic members, or `ErrorReporter.Default`.
 */
class ErrorReporter private constructor() {
    companion object {
        /**
         * Keeps insertion order, so keys print in the order first set; guarded by its own lock.
         */
        private val keys = LinkedHashMap<String, String?>()

        @JvmStatic
        fun setCustomKey(key: String, value: String?) {
            // A null value keeps the key, which then prints as null.
            synchronized(keys) { keys[key] = value }
        }

        @JvmStatic
        fun setExtra(key: String, value: String?) {
            setCustomKey(key, value)
        }

        @JvmStatic
        fun getCustomKey(key: String): String? = synchronized(keys) { keys[key] }

        @JvmStatic
        fun report(t: Throwable) {
            // Copied under the lock, so logging runs outside it on one consistent snapshot.
            val extras = synchronized(keys) { LinkedHashMap(keys) }
            Logger.error("ErrorReporter: " + t + if (extras.isEmpty()) "" else ", keys=$extras")
            Logger.exception(t)
        }

        @JvmStatic
        fun reportError(t: Throwable) {
            report(t)
        }
    }

    /** Java's `ErrorReporter.Default.report(..)`. */
    object Default {
        @JvmStatic
        fun report(t: Throwable) {
            ErrorReporter.report(t)
        }
    }
}
