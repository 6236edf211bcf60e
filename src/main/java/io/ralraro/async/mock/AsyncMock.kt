/*
 * The mock's API: start it, tell it how many messages to expect per topic, check those
 * expectations, and stop it; listeners hear of each handled message.
 */
package io.ralraro.async.mock

import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.mock.model.Expectation
import io.ralraro.async.mock.model.ExpectationVerificationResult
import io.ralraro.async.websocket.AsyncMessage
import io.ralraro.core.Resolver

interface AsyncMock {
    fun start()
    fun setExpectations(expectations: List<Expectation>)
    fun expectationVerificationResult(): ExpectationVerificationResult
    fun stop(dumpReportsOnShutdown: Boolean = true): ExpectationVerificationResult
    fun withShutdownHook(onShutdown: () -> Unit): AsyncMock
    fun dumpReports()
}

data class AsyncMockEvent(
    val eventName: String,
    val receivedMessage: AsyncMessage? = null,
    val replyMessage: AsyncMessage? = null,
    val exchange: ExchangeContext? = null,
    val error: Throwable? = null,
) {
    companion object {
        fun from(received: AsyncMessage, reply: AsyncMessage?, exchange: ExchangeContext, resolver: Resolver): AsyncMockEvent =
            AsyncMockEvent(exchange.scenarioName, received, reply, exchange)

        fun fromException(eventName: String, exception: Throwable): AsyncMockEvent =
            AsyncMockEvent(eventName, error = exception)
    }
}

interface AsyncMockListener {
    fun validationError(event: AsyncMockEvent) {}
    fun exceptionFromMock(event: AsyncMockEvent) {}
    fun replyPublished(event: AsyncMockEvent) {}
}

/**
 * Calls every listener; one that throws is logged and does not stop the others.
 */
fun List<AsyncMockListener>.onEach(action: (AsyncMockListener) -> Unit) = forEach { listener ->
    try { action(listener) } catch (e: Throwable) { consoleLogWithTag("A mock listener failed: ${e.message}") }
}
