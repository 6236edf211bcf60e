/*
 * The number of messages on each topic of a broker, beside the number expected where an
 * expectation names the topic; printed as a summary and written as JSON.
 */
package io.ralraro.async.mock.report

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import java.io.File

/**
 * Rows are rebuilt from both maps each time topics is read, so printSummary and writeReport each
 * take their own fresh view.
 */
class MessageCountReport(
    private val actual: Map<String, Int>,
    private val expected: Map<String, Int>,
    private val mode: ExecutionMode,
    private val reportName: String,
) {
    /**
     * Takes the sorted union of both key sets, so a topic that was expected but never seen, or
     * seen but not expected, still gets a row. For example, actual {b:2} and expected {a:1} give a
     * with actualCount 0 and expectedCount 1, then b with 2 and null.
     */
    private val topics: List<Map<String, Any?>>
        get() = (actual.keys + expected.keys).sorted().map { topic ->
            mapOf("topic" to topic, "actualCount" to actual.getOrDefault(topic, 0), "expectedCount" to expected[topic])
        }

    fun printSummary() {
        consoleLogWithTag("Message count per topic:", mode)
        // The expected part is added only when expectedCount is non-null, so those rows print "
        // a: 0 (expected 1)" and "  b: 2".
        topics.forEach { consoleLog("  ${it["topic"]}: ${it["actualCount"]}" + (it["expectedCount"]?.let { count -> " (expected $count)" } ?: "")) }
    }

    /**
     * Parent directories are created first because writeText fails on a missing directory. The
     * same file is returned after it is written.
     */
    fun writeReport(file: File = File(reportsDir, reportName)): File = file.apply {
        parentFile.mkdirs()
        writeText(mapOf("mode" to mode.name, "topics" to topics).asString())
        consoleLogWithTag("The message count report is saved at $path", mode)
    }

    companion object {
        const val reportsDir = "build/reports/ralraro/async"

        /**
         * Mock runs get their own file name, so a mock run and a test run writing into reportsDir
         * do not overwrite each other's report.
         */
        fun reportNameFor(mode: ExecutionMode): String =
            if (mode == ExecutionMode.MOCK) "mock-message-count-report.json" else "message-count-report.json"
    }
}
