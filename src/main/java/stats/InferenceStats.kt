package stats

import okhttp3.Response

/**
 * Counters of the sky-mask inference: times by name, errors by name, server waits and responses.
 */
object InferenceStats {
    private val times = mutableMapOf<String, MutableList<Long>>()
    private val errors = mutableMapOf<String, Int>()
    private val waits = mutableListOf<Long>()
    private var responseCount = 0

    @Synchronized
    fun addTime(name: String, millis: Long) {
        times.getOrPut(name) { mutableListOf() }.add(millis)
    }

    @Synchronized
    fun addError(name: String) {
        // A name seen for the first time counts from 0.
        errors[name] = (errors[name] ?: 0) + 1
    }

    @Synchronized
    fun addWait(millis: Long) {
        waits.add(millis)
    }

    /** Counts a mask response and records its round trip as the "response" time. */
    @Synchronized
    fun addResponse(response: Response) {
        // The round trip in ms: a request sent at 1000 and answered at 1250 gives 250. The lock is
        // reentrant, so calling addTime here is fine.
        responseCount++
        addTime("response", response.receivedResponseAtMillis - response.sentRequestAtMillis)
    }

    @Synchronized
    override fun toString(): String {
        return "InferenceStats(times=$times, errors=$errors, waits=$waits, responses=$responseCount)"
    }
}
