/*
 * Lists the three retry strategy kinds, each paired with its JSON name.
 */
package io.ralraro.async.retry

enum class RetryStrategyType(val value: String) {
    EXPONENTIAL("exponential"),
    LINEAR("linear"),
    FIXED("fixed")
}
