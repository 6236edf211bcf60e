/*
 * Contract for running one async exchange against a timeout and start time, producing an
 * AsyncResult.
 */
package io.ralraro.async.exchange2

import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.report.TimeoutConfig
import org.joda.time.Instant

interface ExchangeHandler {
    fun execute(timeout: TimeoutConfig, startTime: Instant): AsyncResult
}
