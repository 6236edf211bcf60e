/*
 * Computes retry delays that grow by a fixed step per attempt, optionally capped, reports the
 * LINEAR type, and returns milliseconds.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.min

data class LinearBackoffRetryStrategy(
    @JsonProperty("initialDelaySeconds") val initialDelaySeconds: Int,
    @JsonProperty("incrementSeconds") val incrementSeconds: Int,
    @JsonProperty("maxDelaySeconds") val maxDelaySeconds: Int? = null
) : RetryStrategy {
    override val type: RetryStrategyType
        get() {
            return RetryStrategyType.LINEAR
        }

    override fun delayFor(attempt: Int): Long {
        // Attempt 1 gets the initial delay, e.g. initial 5, increment 2, attempt 4 gives 5+2*3=11
        // seconds.
        val nextDelay = initialDelaySeconds + incrementSeconds * (attempt - 1)
        // A null maxDelaySeconds leaves the delay uncapped.
        val nextDelayCapped = min(
            nextDelay.toLong(),
            (maxDelaySeconds ?: Long.MAX_VALUE).toLong()
        )
        return nextDelayCapped * 1000
    }
}
