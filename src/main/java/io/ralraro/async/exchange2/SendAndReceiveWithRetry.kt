/*
 * Runs a plain SendAndReceive exchange and hands any result that is not fully successful to the
 * retry policy, together with the transport and the original start time. matches needs a SEND
 * first record, a second record and a retry operation. These are the same conditions as
 * SendAndReceive, except that the retry operation must be present.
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

class SendAndReceiveWithRetry(
    private val transport: MessageConsumer,
    private val operation: ExchangeRecord,
    private val replyOperation: ExchangeRecord,
    private val retryPolicy: RetryOperation,
    private val mode: ExecutionMode
) : ExchangeHandler {
    override fun execute(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        // A new SendAndReceive is built on each call and uses this handler's transport, the same
        // object the retry policy later receives.
        val result = SendAndReceive(transport, operation, replyOperation).execute(timeout, startTime)
        if (result.isAllSuccess()) return result

        return retryPolicy.execute(transport, result, startTime, timeout, mode)
    }

    companion object {
        fun matches(context: ExchangeContext, mode: ExecutionMode): Boolean {
            val (firstRecord, secondRecord, retryOperation) = context
            return firstRecord.typeFor(mode) == ActionType.SEND
                    && secondRecord != null
                    && retryOperation != null
        }
    }
}
