/*
 * Handles an exchange that only receives. execute hands the record to the consumer for consuming
 * and validation and passes no outbound value. The companion's matches picks this handler only
 * when the first record acts as RECEIVE in the given mode and the context has neither a second
 * record nor a retry operation.
 */
package io.ralraro.async.exchange2

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.model.ActionType
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.report.TimeoutConfig
import org.joda.time.Instant

class ReceiveOnlyHandler(
    private val transport: MessageConsumer,
    private val operation: ExchangeRecord
) : ExchangeHandler {
    override fun execute(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        return transport.consumeAndValidate(operation, null, timeout, startTime)
    }

    companion object {
        fun matches(context: ExchangeContext, mode: ExecutionMode): Boolean {
            val (firstRecord, secondRecord, retryOperation) = context
            return firstRecord.typeFor(mode) == ActionType.RECEIVE
                    && secondRecord == null
                    && retryOperation == null
        }
    }
}
