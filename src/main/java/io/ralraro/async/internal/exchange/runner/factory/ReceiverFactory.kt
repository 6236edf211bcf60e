/*
 * Picks the exchange2 handler whose matches accepts the context.
 */
package io.ralraro.async.internal.exchange.runner.factory

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange2.ExchangeHandler
import io.ralraro.async.exchange2.ReceiveOnlyHandler
import io.ralraro.async.exchange2.ReceiveWithRetry
import io.ralraro.async.exchange2.SendAndReceive
import io.ralraro.async.exchange2.SendAndReceiveWithRetry
import io.ralraro.async.exchange2.SendWithSideEffectCheck
import io.ralraro.core.pattern.ContractException

/**
 * Handlers are tried in a fixed order, and the first one whose matches accepts the context and
 * mode wins. If two could accept one context, reordering the branches changes which handler runs.
 */
object ReceiverFactory {
    fun create(consumer: MessageConsumer, context: ExchangeContext, mode: ExecutionMode): ExchangeHandler {
        // Destructuring yields firstRecord, secondRecord and retryOperation, the context's first
        // three properties.
        val (first, second, retry) = context
        return when {
            ReceiveOnlyHandler.matches(context, mode) -> ReceiveOnlyHandler(consumer, first)
            // The non-null assertions here and below throw NullPointerException if a matches
            // accepts a context without the reply or retry that its handler takes.
            ReceiveWithRetry.matches(context, mode) -> ReceiveWithRetry(consumer, first, retry!!, mode)
            SendAndReceive.matches(context, mode) -> SendAndReceive(consumer, first, second!!)
            SendAndReceiveWithRetry.matches(context, mode) -> SendAndReceiveWithRetry(consumer, first, second!!, retry!!, mode)
            SendWithSideEffectCheck.matches(context, mode) -> SendWithSideEffectCheck(consumer, first, mode)
            else -> throw ContractException("No handler for the exchange '${context.scenarioName}'")
        }
    }
}
