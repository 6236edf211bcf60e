/*
 * Builds the async contract-test reports from the shared AsyncContractTest.state whenever JUnit
 * finishes a test. generateReports locks the shared results list and then writes, in order, a
 * JUnit XML file, a CTRF report, a coverage JSON, a test-data JSON and a Kafka message-count JSON,
 * all under one reports directory. It then prints pass and fail totals. Every step reads the
 * results, config, start time and specs from that shared state rather than from parameters, so the
 * state must be populated before the callback fires.
 */
package io.ralraro.async.report

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.websocket.AsyncRalraroRunner.ServerClientFactory
import io.ralraro.async.impl.reports.MessageCountReportGenerator
import io.ralraro.async.impl.reports.contract.CoverageReportGenerator
import io.ralraro.async.impl.reports.contract.JUnitXmlReportGenerator
import io.ralraro.async.impl.reports.contract.TestDataReportGenerator
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.mock.broker.BrokerServer
import io.ralraro.async.results.AsyncTestResult
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.ralraro.async.VersionInfo
import io.ralraro.core.report.ReportGenerator
import io.ralraro.core.report.ctrfSpecConfigsFrom
import java.io.File
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * Base directory for every report written here; each output path below is built by appending to
 * it.
 */
private const val reportsDir = "build/reports/ralraro/async"

class AsyncTestReporter : AfterTestExecutionCallback {
    private val executionMode = ExecutionMode.TEST

    /**
     * JUnit invokes this after each test method in classes that register the extension, so the
     * full set of reports is rebuilt every time rather than once per run.
     */
    override fun afterTestExecution(context: ExtensionContext?) {
        generateReports()
    }

    fun generateReports(version: String = VersionInfo.describe()) {
        // Holds the monitor of the shared results list throughout, so concurrent calls cannot
        // interleave, and writers that also synchronize on that list wait until all reports are
        // written.
        synchronized(AsyncContractTest.state.results) {
            generateJUnitXmlReport()

            // CTRF report
            generateCtrfReport(AsyncContractTest.state.results, AsyncContractTest.state.startTime, System.currentTimeMillis())

            // The coverage and test-data generators receive the results and config directly and
            // write JSON to fixed file names inside the reports directory.
            CoverageReportGenerator(
                AsyncContractTest.state.results,
                specType = "asyncapi",
                outputPath = "$reportsDir/coverage-report.json",
                ralraroConfig = AsyncContractTest.state.config
            ).generate()
            TestDataReportGenerator(
                AsyncContractTest.state.results,
                AsyncContractTest.state.config,
                "$reportsDir/test-data-report.json"
            ).generate()
            // This step catches its own exceptions, so a message-count failure still lets the
            // summary print; exceptions from the earlier generators propagate and skip the
            // remaining steps.
            generateMessageCountReport()

            logTestSummary()

        }
    }

    private fun generateCtrfReport(results: List<AsyncTestResult>, startTime: Long, endTime: Long) {
        // Each result becomes one CTRF record; the run's start time from shared state and the
        // current time bound the reported run.
        val records = results.map { CtrfRecordCoverage.calculator.toRecord(it) }
        val reportDir = "$reportsDir/test"
        consoleLogWithTag("Generating async CTRF report...", executionMode)

        ReportGenerator.generateReport(
            records,
            startTime,
            endTime,
            ctrfSpecConfigsFrom(AsyncContractTest.state.config, records),
            reportDir = File(reportDir),
            toolName = "Ralraro-async" + io.ralraro.license.core.VersionInfo.describe(),
            computeCoverageStatus = { allRecords ->
                CtrfRecordCoverage.calculator.coverageStatus(allRecords.filterIsInstance<CtrfRecordCoverage>())
            },
        )

        consoleLogWithTag("The async ctrf report is saved at $reportDir", executionMode)
    }

    private fun generateJUnitXmlReport(): String {
        val junitReportFile = "$reportsDir/TEST-junit-jupiter.xml"
        consoleLogWithTag("Generating JUnitXml report...", executionMode)
        val junitXmlReport = JUnitXmlReportGenerator(AsyncContractTest.state.results).generate()

        consoleLogWithTag("Saving JUnitXml report at $junitReportFile...", executionMode)
        File(junitReportFile).apply {
            // Creates the reports directory tree if it is missing, because writeText fails when
            // the parent folder does not exist; writeText then replaces any earlier file.
            parentFile.mkdirs()
            writeText(junitXmlReport)
        }
        return junitReportFile
    }

    private fun logTestSummary() {
        val totalTests = AsyncContractTest.state.results.size
        val passedTests = AsyncContractTest.state.results.filter { it.outcome().isSuccess() }.size
        // Any result whose outcome is not a success counts as failed; for example, 10 results with
        // 7 successes print Failed: 3.
        val failedTests = totalTests - passedTests

        consoleLogWithTag("Test Summary: ", executionMode)
        consoleLog("Total Tests: $totalTests")
        consoleLog("Passed: $passedTests")
        consoleLog("Failed: $failedTests")
    }
    /**
     * Generates a message count report for the Kafka servers of the tested specifications.
     */
    fun generateMessageCountReport() {
        try {
            // Collect specification names and servers per protocol
            val protocolSpecifications = mutableMapOf<String, MutableSet<String>>()
            val protocolServers = mutableMapOf<String, MutableSet<BrokerServer>>()

            AsyncContractTest.state.results.forEach { result ->
                val specName = result.spec().name()
                // Servers are looked up by the spec's own name, and each one is keyed by its
                // protocol string, so results for the same protocol merge into one set where equal
                // servers collapse.
                result.spec().brokerConfig.serversFor(specName).forEach { server ->
                    protocolSpecifications.getOrPut(server.protocol) { mutableSetOf() }.add(specName)
                    protocolServers.getOrPut(server.protocol) { mutableSetOf() }.add(
                        BrokerServer(
                            server.protocol,
                            server.host,
                            result.spec()
                        )
                    )
                }
            }

            // Only the Kafka protocol entry is kept, and only if it gathered at least one server,
            // so no client is created when no tested spec declares a Kafka server.
            val filteredProtocolServers = protocolServers
                .filterKeys { it == AsyncProtocol.KAFKA_PROTOCOL.value }
                .filterValues { it.isNotEmpty() }

            filteredProtocolServers.forEach { (protocol, servers) ->
                val hosts = servers.joinToString(",") { it.serverHost }
                ServerClientFactory.createAdminClient(
                    protocol,
                    hosts,
                    executionMode,
                    servers.first().contract.specification,
                    ralraroConfig()
                ).use { client ->
                    val messageCountReport = client.messageCounts()
                    val reportGenerator = MessageCountReportGenerator(
                        messageCountReport,
                        AsyncContractTest.state.asyncSpecs,
                        executionMode,
                        reportsDir + "/message-count-report.json"
                    )
                    reportGenerator.generate()
                    reportGenerator.logSummary()
                }
            }

        } catch (e: Exception) {
            // Any exception from collecting, connecting or writing is reduced to a logged message,
            // so the caller goes on to print the test summary.
            consoleLogWithTag("Failed to generate message count report: ${e.message}", executionMode)
        }
    }
}
