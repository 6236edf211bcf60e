/*
 * Gives every attempt the same delay, converted from seconds to milliseconds.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedDelayRetryStrategy(
    @JsonProperty("delaySeconds") val delaySeconds: Int
) : RetryStrategy {
    override val type: RetryStrategyType
        get() {
            return RetryStrategyType.FIXED
        }

    override fun delayFor(attempt: Int): Long {
        // The 1000L keeps the multiply in Long arithmetic.
        return delaySeconds * 1000L
    }
}
