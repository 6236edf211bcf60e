/*
 * One message the mock handled, as a record of its CTRF report.
 */
package io.ralraro.async.mock.tracking

import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.core.report.CtrfRecord

data class TrackedExchange(
    val exchange: ExchangeContext?,
    val result: AsyncResult,
    override val duration: Long,
    val specificationPath: String,
    val source: String,
) : CtrfRecord {
    /**
     * A null exchange marks a message that no operation matched. Its name then uses the actual
     * message's topic, which reads "null" when there is no actual message.
     */
    override val name: String
        get() = exchange?.scenarioName ?: "Unmatched message on ${result.actualMessage?.topic}"
    /**
     * The status comes from isAllSuccess, while message comes from toResult, so the two are
     * separate checks.
     */
    override val status: String
        get() = if (result.isAllSuccess()) "passed" else "failed"
    /**
     * Null when toResult succeeds, otherwise the failure's report text.
     */
    override val message: String?
        get() = result.toResult().takeUnless { it.isSuccess() }?.reportString()
    override val filePath: String
        get() = specificationPath
}
