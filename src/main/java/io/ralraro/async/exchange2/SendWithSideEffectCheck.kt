/*
 * Checks a send-only exchange. It consumes a message and, when the record has a side-effect hook,
 * blocks on the hook's check and turns a negative answer into a send failure. Without a hook, the
 * consumed result passes through unchanged. matches accepts any context whose first record acts as
 * SEND with no second record, whatever the retry operation is.
 */
package io.ralraro.async.exchange2

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.model.ActionType
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.core.Result
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant

class SendWithSideEffectCheck(
    private val transport: MessageConsumer,
    private val operation: ExchangeRecord,
    private val mode: ExecutionMode
) : ExchangeHandler {
    override fun execute(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        val sendResult = transport.consume(timeout)
        // Unlike in SendAndReceive, a failed send here has its elapsed time restamped before it is
        // returned.
        if (!sendResult.isAllSuccess()) {
            return sendResult.copy(
                duration = Instant.now().millis - startTime.millis
            )
        }

        return checkSideEffect(sendResult, startTime)
    }

    private fun checkSideEffect(result: AsyncResult, startTime: Instant): AsyncResult {
        val sideEffectHook = operation.sideEffectHook
            ?: return result

        consoleLogWithTag("Checking side effect using the hook specified at 'x-ralraro-side-effect'")
        // runBlocking holds the calling thread until the suspending check completes.
        val sideEffectApplied: Boolean = runBlocking { sideEffectHook.execute() }
        if (sideEffectApplied) {
            consoleLogWithTag("The intended side effect is successful.", mode)
            return result
        }

        val message = "The intended side effect did not happen or failed to check the side effect."
        consoleLogWithTag(message, mode)
        // Only the send part is replaced, with a Failure that carries the message. If
        // actualMessageResult is null, sendResult becomes null. The success paths above keep the
        // original timing, while this path restamps it.
        return result.copy(actualMessageResult = result.actualMessageResult?.copy(result = Result.Failure(message)), duration = Instant.now().millis - startTime.millis)
    }

    companion object {
        fun matches(context: ExchangeContext, mode: ExecutionMode): Boolean {
            val (firstRecord, secondRecord) = context
            return secondRecord == null
                    && firstRecord.typeFor(mode) == ActionType.SEND
        }
    }
}
