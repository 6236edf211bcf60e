/*
 * Receives and validates one message, and turns to the retry policy only when that first attempt
 * is not fully successful. matches needs a RECEIVE first record, no second record and a retry
 * operation. That differs from ReceiveOnlyHandler only in requiring the retry operation to be
 * present.
 */
package io.ralraro.async.exchange2

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.model.ActionType
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.async.retry.RetryOperation
import org.joda.time.Instant

class ReceiveWithRetry(
    private val transport: MessageConsumer,
    private val operation: ExchangeRecord,
    private val retryPolicy: RetryOperation,
    private val mode: ExecutionMode
) : ExchangeHandler {
    override fun execute(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        val result = transport.consumeAndValidate(operation, null, timeout, startTime)
        if (result.isAllSuccess()) return result

        // The policy receives the failed result, the transport and the original startTime rather
        // than a fresh instant.
        return retryPolicy.execute(transport, result, startTime, timeout, mode)
    }

    companion object {
        fun matches(context: ExchangeContext, mode: ExecutionMode): Boolean {
            return context.secondRecord == null
                    && context.retryOperation != null
                    && context.firstRecord.typeFor(mode) == ActionType.RECEIVE
        }
    }
}
