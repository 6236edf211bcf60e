/*
 * Computes retry delays that grow geometrically with the attempt number, reports the EXPONENTIAL
 * type, and returns milliseconds.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.min
import kotlin.math.pow

data class ExponentialBackoffRetryStrategy(
    @JsonProperty("initialDelaySeconds") val initialDelaySeconds: Int,
    @JsonProperty("multiplier") val multiplier: Int,
    @JsonProperty("maxDelaySeconds") val maxDelaySeconds: Int? = null
) : RetryStrategy {
    override val type: RetryStrategyType
        get() {
            return RetryStrategyType.EXPONENTIAL
        }

    override fun delayFor(attempt: Int): Long {
        // Attempt 1 gets the initial delay, e.g. initial 2, multiplier 3, attempt 3 gives 2*9=18
        // seconds.
        val nextDelay = initialDelaySeconds * multiplier.toDouble().pow(attempt - 1)
        // A null maxDelaySeconds means no cap.
        val nextDelayCapped = min(
            nextDelay.toLong(),
            (maxDelaySeconds ?: Long.MAX_VALUE).toLong()
        )
        return nextDelayCapped * 1000
    }
}
