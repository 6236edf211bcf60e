/*
 * Jackson chooses the implementation from the JSON "type" property, mapping "exponential",
 * "linear" and "fixed" to three classes. Each class supplies a per-attempt delay, and totalDelay
 * adds those delays up.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = ExponentialBackoffRetryStrategy::class, name = "exponential"),
    JsonSubTypes.Type(value = LinearBackoffRetryStrategy::class, name = "linear"),
    JsonSubTypes.Type(value = FixedDelayRetryStrategy::class, name = "fixed")
)
sealed interface RetryStrategy {
    val type: RetryStrategyType

    /**
     * totalDelay passes attempt numbers that start at 1.
     */
    fun delayFor(attempt: Int): Long

    // Sum of the delays for attempts 1..attempts
    fun totalDelay(attempts: Int): Long = (0 until attempts).sumOf { attempt -> delayFor(attempt + 1) }
}
