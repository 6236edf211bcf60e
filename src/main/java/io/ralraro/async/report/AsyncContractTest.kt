/*
 * Builds JUnit dynamic contract tests from the specs configured for test execution and runs each
 * scenario as a message exchange against a live broker. createDynamicTests fixes the order: it
 * loads scenarios as MessageConsumer objects, checks that every broker server they use answers,
 * counts their tags, and then wraps each scenario in a DynamicTest that calls runTest. runTest
 * records license use for the consumer's topics, publishes with a timeout, logs the verdict and
 * appends an AsyncTestResult. Results, tag counts and the start time live in the companion, shared
 * by every implementing class, and writes to the two collections are synchronized.
 */
package io.ralraro.async.report

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.websocket.ChannelBinding
import io.ralraro.async.websocket.AsyncRalraroRunner.ServerClientFactory
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.hook.BrokerConfig
import io.ralraro.async.hook.LicenseChecker
import io.ralraro.async.mock.broker.BrokerServer
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.results.AsyncTestResult
import io.ralraro.async.results.TimeSpan
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.testSpecExecutionInfos
import io.ralraro.async.constants.newLine
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import java.util.stream.Stream
import kotlin.streams.asStream
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(AsyncTestReporter::class)
interface AsyncContractTest {
    /**
     * This state belongs to the JVM, not to a test instance: every implementing class appends to
     * the same list and map, and nothing here clears them.
     */
    companion object SharedState {
        val results = mutableListOf<AsyncTestResult>()
        val testCounts = mutableMapOf<String, Int>()
        /**
         * Set at the start of createDynamicTests; runTest keeps its own local start time for each
         * test.
         */
        var startTime: Long = 0
        val ralraroConfig: RalraroConfig = ralraroConfig()
        val state: SharedState get() = this
        val config: RalraroConfig get() = ralraroConfig
        val asyncSpecs: List<AsyncContract> get() = results.map { it.spec() }.distinctBy { it.specification.file.canonicalPath }

        @BeforeAll
        @JvmStatic
        fun setUp() {
            // Sets the executor only when none is set yet, so a value chosen earlier is kept.
            LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
        }
    }

    val executionMode: ExecutionMode
        get() = ExecutionMode.TEST

    fun checkLicense(specs: Set<ChannelBinding>) {
        // Protocols are derived from the given channel bindings, so license use is recorded for
        // each protocol the specs need.
        LicenseResolver.utilize(LicensedProduct.ASYNCAPI, RalraroFeature.TEST, LicenseChecker.protocolsFor(specs))
    }

    fun createDynamicTests(): Stream<DynamicTest> {
        startTime = System.currentTimeMillis()
        // loadScenarios returns a lazy sequence, so the specs are loaded again by each of the
        // three passes below (server check, tag count, test creation) as each one iterates it.
        val scenarios = loadScenarios()
        // Runs before any test exists; a single unreachable server throws and aborts the whole
        // test factory.
        checkServersRunning(scenarios)
        recordTags(scenarios)
        return toDynamicTests(scenarios)
    }

    private fun checkServersRunning(consumers: Sequence<MessageConsumer>) {
        // Each consumer yields one BrokerServer per server listed for its topic, so two consumers
        // on the same topic check the same server twice.
        consumers
            .flatMap { consumer ->
                consumer.brokerConfig.serversFor(consumer.getTopicName()).map { server ->
                    BrokerServer(
                        server.protocol,
                        server.host,
                        consumer.brokerConfig.contractSpec
                    )
                }
            }
            .forEach { brokerServer ->
                val name = brokerServer.serverProtocol
                val url = brokerServer.serverHost
                val spec = brokerServer.contract

                try {
                    consoleLogWithTag("Checking if $name server(s) is running at: $url", executionMode)
                    // use closes the client after the probe, even when isServerRunning throws.
                    val isServerRunning = ServerClientFactory.createAdminClient(
                        name,
                        url,
                        executionMode,
                        spec.specification,
                        ralraroConfig
                    ).use { client -> client.isServerRunning() }

                    if (!isServerRunning) {
                        throw RuntimeException("$name server(s) is not running on: $url")
                    }
                    consoleLogWithTag("$name server(s) is running.", executionMode)
                } catch (e: Throwable) {
                    // A not-running result and a client error both end up here, where they are
                    // logged and then rethrown unchanged.
                    consoleLogWithTag("Error checking $name server: ${e.message.orEmpty()}", executionMode)
                    throw e
                }
            }
    }

    private fun loadScenarios(): Sequence<MessageConsumer> {
        debugLogWithTag("Generating scenarios for test...", executionMode)
        val specExecutionList = testSpecExecutionInfos()
        // When no specs are configured, this fails fast with a ContractException rather than
        // producing an empty stream with no tests.
        if (specExecutionList.isEmpty()) {
            val message = "Please provide one or more spec(s) to run the contract test against."
            consoleLogWithTag(message, executionMode)
            throw ContractException(message)
        }

        return specExecutionList.asSequence().flatMap { specExecution ->
            debugLogWithTag("Generating scenarios for '${specExecution.filePathFromConfig}'", executionMode)
            try {
                scenariosFor(specExecution)
            } catch (e: Throwable) {
                // Logs which spec failed before rethrowing, because the exception only surfaces
                // when the lazy sequence is iterated.
                consoleLogWithTag("Failed to generate tests for '$specExecution', Reason/s: ${e.message}", executionMode)
                throw e
            }
        }
    }

    private fun scenariosFor(info: SpecExecutionInfo): Sequence<MessageConsumer> {
        // Each call loads the spec again from its execution info; the resolver and broker config
        // are shared by all consumers built from this spec.
        val spec = BrokerConfig.load(info, executionMode).contractSpec
        val resolver = spec.resolver
        val broker = spec.brokerConfig

        // Builds one consumer per exchange in the spec, named after that exchange's scenario.
        return spec.exchanges.map { context: ExchangeContext ->
            MessageConsumer(
                context.scenarioName,
                true,
                context,
                resolver,
                ralraroConfig,
                broker,
                executionMode = executionMode
            )
        }.asSequence()
    }

    private fun recordTags(consumers: Sequence<MessageConsumer>) {
        // Counts tag occurrences across scenarios: two scenarios both tagged "smoke" give
        // testCounts["smoke"] = 2.
        consumers.flatMap { it.context.tags }.toList().forEach { tag ->
            synchronized(testCounts) {
                testCounts[tag] = testCounts.getOrDefault(tag, 0) + 1
            }
        }
    }

    /**
     * The default passes 10000 as messageWaitTimeout, which replaces the system-property lookup;
     * timeToWaitForSubscriberToBeReady still comes from its property or falls back to 0.
     */
    fun runTest(consumer: MessageConsumer, timeout: TimeoutConfig = TimeoutConfig(10000)): AsyncResult {
        // Runs for every test, so each executed scenario records license use for its own topics.
        checkLicense(consumer.collectTopics())

        // This local value shadows the shared startTime, so the timing here covers only this test.
        val startTime = System.currentTimeMillis()
        logger.newLine()
        consoleLogWithTag("Starting test >> ${consumer.scenarioName}\n", executionMode)

        // A thrown error skips the result recording below, so results holds only tests that
        // returned an AsyncResult.
        val result = try {
            consumer.publish(timeout)
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to run the test '${consumer.scenarioName}': ${e.message}")
            throw e
        }

        if (!result.isAllSuccess()) {
            consoleLogWithTag("Test failed with following errors:${newLine}${result.getFailureReport()}", executionMode)
        }
        consoleLogWithTag("Result: ${if (result.isAllSuccess()) "PASSED" else "FAILED"}", executionMode)
        consoleLogWithTag("<< Test finished\n", executionMode)

        val testResult = AsyncTestResult.from(consumer, result, TimeSpan(startTime, System.currentTimeMillis()))
        // Guarded because the list is shared by all tests and all implementing classes.
        synchronized(results) {
            results.add(testResult)
        }

        return result
    }

    fun toDynamicTests(consumers: Sequence<MessageConsumer>): Stream<DynamicTest> {
        // Each dynamic test is named by the consumer's scenarioName, and the stream stays lazy, so
        // consumers are produced only as the stream is consumed.
        return consumers.map { consumer ->
            dynamicTest(consumer.scenarioName) { runDynamicTest(consumer) }
        }.asStream()
    }

    private fun runDynamicTest(consumer: MessageConsumer) {
        try {
            val result = runTest(consumer)
            // A failed exchange becomes an AssertionError carrying the failure report; the catch
            // below logs it and rethrows, so the test is reported as failed.
            assertThat(result.isAllSuccess()).withFailMessage(result.getFailureReport()).isTrue()
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to run the test '${consumer.scenarioName}': ${e.message}")
            throw e
        }
    }
}
