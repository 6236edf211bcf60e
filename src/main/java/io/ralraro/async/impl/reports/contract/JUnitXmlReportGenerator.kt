/*
 * Renders contract test results as one JUnit XML test suite.
 */
package io.ralraro.async.impl.reports.contract

import io.ralraro.async.results.AsyncTestResult

class JUnitXmlReportGenerator(private val results: List<AsyncTestResult>) {
    fun generate(): String {
        // Only failures are counted; skipped and errors are always written as 0.
        val failures = results.count { !it.outcome().isSuccess() }
        val time = seconds(results.sumOf { it.timeSpan.duration })
        val cases = results.joinToString("") { result ->
            val outcome = result.outcome()
            // The failure's message attribute takes only the first line of the report, and the
            // element body takes the whole report.
            val failure = if (outcome.isSuccess()) "" else
                "\n    <failure message=\"${escape(outcome.reportString().lineSequence().first())}\">${escape(outcome.reportString())}</failure>\n  "
            "\n  <testcase name=\"${escape(result.scenarioName)}\" classname=\"${escape(result.spec().name())}\" time=\"${seconds(result.timeSpan.duration)}\">$failure</testcase>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<testsuite name=\"Ralraro async contract tests\" tests=\"${results.size}\" skipped=\"0\" failures=\"$failures\" errors=\"0\" time=\"$time\">" +
            "$cases\n</testsuite>\n"
    }

    /**
     * Durations are in milliseconds, so 1234 becomes "1.234"; Locale.ROOT keeps the decimal point
     * a dot whatever the default locale.
     */
    private fun seconds(millis: Long): String = "%.3f".format(java.util.Locale.ROOT, millis / 1000.0)

    /**
     * The ampersand is replaced first so that the entities added after it are not escaped again;
     * control characters other than newline and tab, carriage return included, are then dropped.
     */
    private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;").filter { it == '\n' || it == '\t' || it >= ' ' }
}
