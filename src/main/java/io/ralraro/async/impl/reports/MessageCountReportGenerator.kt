/*
 * The message-count report of a contract test run: the broker's counts on the topics of the
 * tested specs.
 */
package io.ralraro.async.impl.reports

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.mock.report.MessageCountReport
import io.ralraro.async.mock.spec.AsyncContract
import java.io.File

class MessageCountReportGenerator(
    messageCounts: Map<String, Int>,
    asyncSpecs: List<AsyncContract>,
    mode: ExecutionMode,
    private val outputPath: String,
) {
    private val report = MessageCountReport(
        messageCounts.filterKeys { topic -> asyncSpecs.any { topic in ExchangeContext.channelBindingsOf(it.exchanges) } },
        emptyMap(), mode, File(outputPath).name,
    )

    fun generate() {
        report.writeReport(File(outputPath))
    }

    fun logSummary() = report.printSummary()
}
