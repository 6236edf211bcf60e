/*
 * Writes which topics of each mocked specification got validated replies, unmatched or invalid
 * messages, and how many; a topic that only holds its placeholder counts 0.
 */
package io.ralraro.async.mock.report.usage

import io.ralraro.async.asString
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.mock.spec.AsyncSpecification
import io.ralraro.async.websocket.AsyncMessage
import io.ralraro.core.RalraroConfig
import java.io.File

class MockUsageReport(
    private val ralraroConfig: RalraroConfig,
    private val validatedMessages: List<AsyncMessage>,
    private val unmatchedMessages: List<AsyncMessage>,
    private val invalidMessages: List<AsyncMessage>,
    private val reportPrefix: String,
    private val destinationPath: String,
) {
    /**
     * Each list is copied while holding that list's own lock, which only guards against writers
     * that lock the same list object. The copies feed the specifications entry, while usageOf
     * copies every list again, so counts can include messages that arrived after the
     * specifications were gathered.
     */
    fun generate(): File {
        val all = synchronized(validatedMessages) { validatedMessages.toList() } +
            synchronized(unmatchedMessages) { unmatchedMessages.toList() } + synchronized(invalidMessages) { invalidMessages.toList() }
        // Specifications are the distinct paths in order of first appearance across validated,
        // then unmatched, then invalid messages. A message without an AsyncSpecification in its
        // metadata adds nothing.
        val report = mapOf(
            "reportPrefix" to reportPrefix,
            "specifications" to all.mapNotNull { specOf(it) }.distinct(),
            "usage" to mapOf(
                "validated" to usageOf(validatedMessages),
                "unmatched" to usageOf(unmatchedMessages),
                "invalid" to usageOf(invalidMessages),
            ),
        )
        // A bare file name has a null parentFile, hence the safe call. writeText replaces any
        // earlier content.
        return File(destinationPath).apply {
            parentFile?.mkdirs()
            writeText(report.asString())
        }
    }

    /**
     * Groups messages by topic in first-seen order. The count leaves out placeholder messages, so
     * a topic that holds only its placeholder still appears, with count 0. For example, three
     * messages on "orders", one of them a placeholder, give count 2. The specification is the
     * first path found among the topic's messages. Operations are the distinct operationIds of
     * ExchangeRecords stored under "operation".
     */
    private fun usageOf(messages: List<AsyncMessage>): List<Map<String, Any?>> =
        synchronized(messages) { messages.toList() }.groupBy { it.topic }.map { (topic, onTopic) ->
            mapOf(
                "topic" to topic,
                "specification" to onTopic.firstNotNullOfOrNull { specOf(it) },
                "operations" to onTopic.mapNotNull { (it.metadata["operation"] as? ExchangeRecord)?.operationId }.distinct(),
                "count" to onTopic.count { !it.isEmptyMessage },
            )
        }

    /**
     * Returns null when the "specification" entry is missing or is not an AsyncSpecification.
     */
    private fun specOf(message: AsyncMessage): String? = (message.metadata["specification"] as? AsyncSpecification)?.file?.path
}
