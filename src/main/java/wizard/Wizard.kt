package wizard

/** A multi-step flow; it ends with a Result whose code tells how it ended. */
class Wizard {
    /**
     * The code is fixed when the Result is made; code() only reads it back.
     */
    class Result(private val code: Int) {
        fun code(): Int = code
    }
}
