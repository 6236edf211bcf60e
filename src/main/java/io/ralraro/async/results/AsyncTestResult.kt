/*
 * The result of one contract test: its scenario, exchange, contract, verdict and when it ran.
 */
package io.ralraro.async.results

import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.core.Result

data class TimeSpan(val start: Long, val end: Long) {
    /**
     * The duration is end minus start, in whatever unit the caller used; start 1000 and end 1250
     * give 250.
     */
    val duration: Long get() = end - start
}

class AsyncTestResult(
    val scenarioName: String,
    val context: ExchangeContext,
    val result: AsyncResult,
    private val contract: AsyncContract,
    val timeSpan: TimeSpan,
) {
    /**
     * Recomputed from result on each call.
     */
    fun outcome(): Result = result.toResult()

    fun spec(): AsyncContract = contract

    companion object {
        /**
         * Takes the scenario name and context from the consumer, and the contract from the
         * consumer's broker config.
         */
        fun from(consumer: MessageConsumer, result: AsyncResult, timeSpan: TimeSpan): AsyncTestResult =
            AsyncTestResult(consumer.scenarioName, consumer.context, result, consumer.brokerConfig.contractSpec, timeSpan)
    }
}
