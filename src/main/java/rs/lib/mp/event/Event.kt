package rs.lib.mp.event

open class Event(var type: String) {
    var target: Any? = null

    companion object {
        private const val DEFAULT_TYPE = "event"

        @JvmStatic
        fun defaultType(): String = DEFAULT_TYPE
    }
}
