/*
 * Runs two of the orders scenarios against a mock of its own, one passing and one failing, and
 * then calls the reporter directly. Each report written under build/reports/ralraro/async must
 * count exactly those two: the JUnit XML, the CTRF, coverage, test-data and message-count reports,
 * and the console summary. Topic addresses get a per-run suffix, so the broker's message counts
 * hold only this run's traffic.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.mock.impl.AsyncMockServer
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.report.AsyncContractTest
import io.ralraro.async.report.AsyncTestReporter
import io.ralraro.async.test.RalraroAsyncContractTest
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory

class ReportJobsTest {
    /**
     * The path is relative to the working directory.
     */
    private val reports = File("build/reports/ralraro/async")
    private fun json(name: String): JsonNode = ObjectMapper().readTree(File(reports, name))

    @Test
    fun `after one passing and one failing test every report tells exactly those two`() {
        // Topics of their own, so that the broker's counts are those of this run alone.
        val run = System.currentTimeMillis().toString()
        val dir = Files.createTempDirectory("ralraro").toFile()
        val spec = File(dir, "orders.yaml").apply {
            // Every address gets the run suffix, so address: place-order becomes address:
            // place-order-<run>; the character class also accepts hyphens inside names.
            writeText(File("src/test/resources/orders.yaml").readText().replace(Regex("address: ([\\w-]+)"), "address: $1-$run"))
        }
        // The config names the spec by a path relative to dir, where the spec was written, and
        // gives the mock API a port of its own.
        File(dir, "ralraro.yaml").writeText("test: [orders.yaml]\nbrokers: {kafka: 'localhost:9092'}\nmockApiPort: 9001")
        System.setProperty("RALRARO_CONFIG", File(dir, "ralraro.yaml").path)
        val mock = AsyncMockServer(listOf(AsyncContract.load(spec, ExecutionMode.MOCK)), ExecutionMode.MOCK, ralraroConfig())
        val out = ByteArrayOutputStream()
        // The real stdout is kept so the finally block can restore it.
        val console = System.out
        try {
            mock.start()
            // The trigger endpoint of "Ship an order" is not up, so that test fails; "Cancel an order" is not run.
            object : RalraroAsyncContractTest {}.createDynamicTests().toList().filter { it.displayName != "Cancel an order" }
                .forEach { test -> runCatching { test.executable.execute() } }
            // Only the reporter's output is captured, so out holds just its summary; autoflush
            // writes each line at once.
            System.setOut(PrintStream(out, true))
            AsyncTestReporter().afterTestExecution(null)
        } finally {
            // Restored even if the reporter throws, so later output is not lost.
            System.setOut(console)
            mock.stop(false)
        }

        val suite = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(reports, "TEST-junit-jupiter.xml")).documentElement
        assertThat(suite.getAttribute("tests")).isEqualTo("2")
        assertThat(suite.getAttribute("failures")).isEqualTo("1")
        val cases = suite.getElementsByTagName("testcase")
        // The test cases appear in run order, and the skipped scenario is absent.
        assertThat((0 until cases.length).map { cases.item(it).attributes.getNamedItem("name").nodeValue }).containsExactly("Place an order", "Ship an order")
        assertThat(suite.getElementsByTagName("failure").item(0).textContent).contains("Failed to trigger the event")

        val ctrf = json("test/ctrf-report.json")["results"]
        assertThat(ctrf["summary"]["tests"].asInt() to ctrf["summary"]["failed"].asInt()).isEqualTo(2 to 1)
        assertThat(ctrf["tests"].map { it["name"].asText() + ":" + it["status"].asText() }).hasSize(2).anyMatch { it.endsWith("Place an order:passed") }
        assertThat(ctrf["tests"].single { it["status"].asText() == "failed" }["message"].asText()).contains("Failed to trigger the event")

        val coverage = json("coverage-report.json")["specifications"].single()["operations"].associate { it["operationId"].asText() to it["coverageStatus"].asText() }
        // cancelOrder is "not tested" because its scenario was filtered out before running.
        assertThat(coverage).isEqualTo(mapOf("placeOrder" to "tested and passed", "orderShipped" to "tested and failed", "cancelOrder" to "not tested"))

        val tests = json("test-data-report.json")["tests"]
        assertThat(tests.map { it["scenario"].asText() to it["status"].asText() }).containsExactly("Place an order" to "passed", "Ship an order" to "failed")
        // The passing scenario recorded one sent and one received message, both on suffixed
        // topics.
        assertThat(tests[0]["messages"].map { it["direction"].asText() + " " + it["topic"].asText() }).containsExactly("sent place-order-$run", "received order-accepted-$run")
        assertThat(tests[1]["failure"].asText()).contains("Failed to trigger the event")

        // Counts are keyed by topic with the run suffix removed.
        val counts = json("message-count-report.json")["topics"].associate { it["topic"].asText().removeSuffix("-$run") to it["actualCount"].asInt() }
        // order-shipped is 0 because the failed trigger published nothing, and cancel-order is 0
        // because that scenario never ran.
        assertThat(counts).isEqualTo(mapOf("place-order" to 1, "order-accepted" to 1, "order-shipped" to 0, "cancel-order" to 0))

        assertThat(out.toString()).contains("Total Tests: 2", "Passed: 1", "Failed: 1")
    }
}
