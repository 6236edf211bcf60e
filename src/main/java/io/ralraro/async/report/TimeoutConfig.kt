/*
 * Timeouts for async exchanges, each read from a system property and set to 0 when absent or
 * non-numeric.
 */
package io.ralraro.async.report

data class TimeoutConfig(
    val messageWaitTimeout: Long  = runCatching {
        System.getProperty("RALRARO_ASYNC_REPLY_TIMEOUT").toLong()
    }.getOrDefault(0),
    val timeToWaitForSubscriberToBeReady: Long = runCatching {
        System.getProperty("RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").toLong()
    }.getOrDefault(0),
)
