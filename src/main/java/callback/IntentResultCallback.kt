package callback

import android.content.Intent

/** Receives the result intent of a screen opened for a result. */
abstract class IntentResultCallback {
    /**
     * Takes a non-null intent by its Kotlin type.
     */
    abstract fun onResult(intent: Intent)
}
