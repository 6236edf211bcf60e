/*
 * Checks a send followed by a dependent receive. A value extracted from the first consumed message
 * is passed in when the second record is consumed and validated. The results of both steps are
 * merged into one AsyncResult, along with the consumer's context and the time elapsed since
 * startTime. matches accepts a SEND first record with a second record and no retry operation.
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

class SendAndReceive(
    private val transport: MessageConsumer,
    private val operation: ExchangeRecord,
    private val replyOperation: ExchangeRecord
) : ExchangeHandler {
    override fun execute(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        val sendResult = transport.consume(timeout).resolveAgainstExchange()
        // A failed send returns early as it is, so the receive step never runs and its elapsed
        // time is not recomputed.
        if (!sendResult.isAllSuccess()) return sendResult

        val outboundValue = transport.extractValue(sendResult, operation)
        val receiveResult = transport.consumeAndValidate(replyOperation, outboundValue, timeout, startTime)
        // Elapsed time is taken after the receive finishes. For example, a start at 1000 ms and an
        // end at 1450 ms give 450.
        return AsyncResult(
            actualMessageResult = sendResult.actualMessageResult,
            actualReplyMessageResult = receiveResult.actualMessageResult,
            operationExchange = transport.context,
            duration = Instant.now().millis - startTime.millis
        )
    }

    companion object {
        fun matches(context: ExchangeContext, mode: ExecutionMode): Boolean {
            val (firstRecord, secondRecord, retryOperation) = context
            return firstRecord.typeFor(mode) == ActionType.SEND
                    && secondRecord != null
                    && retryOperation == null
        }
    }
}
