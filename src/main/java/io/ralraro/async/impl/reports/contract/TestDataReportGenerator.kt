/*
 * Writes the messages that each contract test sent and received, with its verdict.
 */
package io.ralraro.async.impl.reports.contract

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.exchange.MessageResult
import io.ralraro.async.exchange.model.ActionType
import io.ralraro.async.results.AsyncTestResult
import io.ralraro.core.RalraroConfig
import java.io.File

class TestDataReportGenerator(
    private val results: List<AsyncTestResult>,
    private val ralraroConfig: RalraroConfig,
    private val outputPath: String,
) {
    fun generate() {
        val tests = results.map { test ->
            val exchange = test.context
            // Entries whose result or message is null are dropped, so a test without a reply,
            // retry or DLQ message lists only what it has. typeFor(TEST) reverses the spec's
            // action, so a message the spec says the service receives is reported as sent. Retry
            // and DLQ messages are always reported as received.
            val messages = listOfNotNull(
                entry("message", exchange.firstRecord.typeFor(ExecutionMode.TEST), test.result.actualMessageResult),
                exchange.secondRecord?.let { entry("reply", it.typeFor(ExecutionMode.TEST), test.result.actualReplyMessageResult) },
                entry("retry", ActionType.RECEIVE, test.result.actualRetryMessageResult),
                entry("dlq", ActionType.RECEIVE, test.result.actualDlqMessageResult),
            )
            // An empty failure string becomes null, and the JSON writer emits it as null.
            mapOf("scenario" to test.scenarioName, "specification" to exchange.specFile.path, "operationId" to exchange.firstRecord.operationId,
                "status" to if (test.outcome().isSuccess()) "passed" else "failed", "failure" to test.outcome().reportString().ifEmpty { null },
                "messages" to messages)
        }
        // The parent directories of the output path are created first, and the pretty-printed JSON
        // then replaces any earlier file.
        File(outputPath).apply { parentFile.mkdirs() }
            .writeText(mapOf("responseValueValidation" to ralraroConfig.responseValueValidation, "tests" to tests).asString())
    }

    /**
     * Returns null when there is no result or the result carries no message; valid mirrors the
     * result's isSuccess.
     */
    private fun entry(role: String, action: ActionType, result: MessageResult?): Map<String, Any?>? = result?.message?.let { message ->
        mapOf("role" to role, "direction" to if (action == ActionType.SEND) "sent" else "received", "topic" to message.topic,
            "headers" to message.headers, "payload" to message.payloadAsString, "valid" to result.isSuccess)
    }
}
